/*
 * Assigns a treasure to one route point in CreateHuntActivity. It keeps the activity's assignment
 * list and its point-to-assignment map in step. Undo restores whatever assignment the point held
 * before.
 */
package com.calnetix.command;

import com.melletix.entities.TreasureAssignment;
import com.calnetix.activities.CreateHuntActivity;

import java.io.Serializable;

public class AddAssignmentCommand implements ICommand, Serializable {

    private static final long serialVersionUID = 1L;
    private int pointIndex;
    private TreasureAssignment assignment;
    private CreateHuntActivity activity;
    /**
     * Assignment that execute replaced at pointIndex; null when the point had none, so undo then
     * only clears the point.
     */
    private TreasureAssignment overwrittenAssignment;

    public AddAssignmentCommand(int _pointIndex,
            TreasureAssignment _assignment, CreateHuntActivity _activity) {
        pointIndex = _pointIndex;
        assignment = _assignment;
        activity = _activity;
        overwrittenAssignment = null;
    }

    @Override
    public void execute() {
        // check if there is exist an assignment for current arrow
        if (activity.getArrowToAssignment().containsKey(pointIndex)) {
            // Saved before removal so undo can put it back into both collections.
            overwrittenAssignment = activity.getArrowToAssignment().get(
                    pointIndex);
            activity.getAllAssignments().remove(
                    activity.getArrowToAssignment().get(pointIndex));
        }

        activity.getAllAssignments().add(assignment);
        activity.getArrowToAssignment().put(pointIndex, assignment);
        // Clears the blue marker selection; undo moves it back to this point.
        activity.setBlueMarkerIndex(-1);

        activity.updateAllObjectsOnMap();
    }

    @Override
    public void undo() {
        // Removes whatever is now mapped at the point, which is this command's assignment when
        // commands are undone in reverse order.
        activity.getAllAssignments().remove(
                activity.getArrowToAssignment().get(pointIndex));
        activity.getArrowToAssignment().remove(pointIndex);

        if (overwrittenAssignment != null) {
            activity.getAllAssignments().add(overwrittenAssignment);
            activity.getArrowToAssignment()
                    .put(pointIndex, overwrittenAssignment);
        }

        activity.updateBlueMarkerIndex(pointIndex);
    }

}
