package com.calnetix.command;

import java.util.Stack;

/**
 * Runs the commands of the route being drawn and keeps them, newest on top, so undo reverses the
 * last one first.
 */
public class CommandManager {

    private Stack<ICommand> commands = new Stack<ICommand>();

    public void executeCommand(ICommand command) {
        // A command is kept only after execute returns, so one that throws is never undone.
        command.execute();
        commands.push(command);
    }

    /**
     * With nothing left to undo (for example a draft loaded from storage), this does nothing.
     */
    public void undo() {
        if (!commands.isEmpty()) {
            commands.pop().undo();
        }
    }
}
