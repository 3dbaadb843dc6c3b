/*
 * Callbacks for when a map balloon, identified by a long tag, is shown or clicked.
 */
package com.melletix.interfaces;

public interface IMapBalloonStateChangedListener 
{
    void onBalloonShowed(final long balloonItemTag);
    void onBalloonClicked(final long balloonItemTag);
}
