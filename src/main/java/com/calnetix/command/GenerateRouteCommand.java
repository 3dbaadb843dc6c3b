/*
 * Records route generation: execute changes nothing, while undo clears every map point,
 * unfinalizes the list and refreshes the map, title and footer buttons.
 */
package com.calnetix.command;

import com.calnetix.activities.CreateHuntActivity;

import java.io.Serializable;

public class GenerateRouteCommand implements ICommand, Serializable {

    private static final long serialVersionUID = 1L;
    private CreateHuntActivity activity;

    public GenerateRouteCommand(CreateHuntActivity _activity) {
        activity = _activity;
    }

    @Override
    public void execute() {
    }

    @Override
    public void undo() {
        activity.updateBlueMarkerIndex(-1);
        // Clears all points, not only the ones added since the route was generated.
        activity.getMapPoints().clear();
        activity.setArrayFinalized(false);
        activity.updateAllObjectsOnMap();
        activity.updateTitleAndFooterButtons();
    }

}
