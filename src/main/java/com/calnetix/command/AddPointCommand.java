/*
 * Appends one map point of a given location type. Undo drops the last point, unfinalizes the point
 * list and restores the mega-hunt flag saved at creation.
 */
package com.calnetix.command;

import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.entities.MapPointItem;
import com.calnetix.entities.SerializableLocation;
import com.calnetix.managers.NewHuntPreserverManager;

import java.io.Serializable;

public class AddPointCommand implements ICommand, Serializable {

    private static final long serialVersionUID = 1L;
    private CreateHuntActivity activity;
    private SerializableLocation point;
    private int locationType;
    /**
     * Mega-hunt flag as it was before this point was added; undo writes it back.
     */
    private boolean wasMegaBefore;
    
    public AddPointCommand(SerializableLocation _point, int locationType, CreateHuntActivity _activity, boolean isMegaBefore) {
        point = _point;
        this.locationType = locationType;
        activity = _activity;
        wasMegaBefore = isMegaBefore;
    }

    @Override
    public void execute() {
        activity.getMapPoints().add(new MapPointItem(point, locationType));
    }

    @Override
    public void undo() {
        activity.updateBlueMarkerIndex(-1);
        // Removes the last point, which is this command's point only when commands are undone in
        // reverse order; the list must not be empty.
        activity.getMapPoints().remove(activity.getMapPoints().size() - 1);
        activity.setArrayFinalized(false);
        NewHuntPreserverManager.getInstance().setMegaHunt(wasMegaBefore);
    }

}
