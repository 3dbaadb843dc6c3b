/*
 * Reversible edit: execute applies a change and undo reverts it.
 */
package com.calnetix.command;

public interface ICommand {
    void execute();

    void undo();
}
