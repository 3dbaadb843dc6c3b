/*
 * Builds one TreasureAssignment with fixed sample values and a single answer, then submits it
 * through AddAssignmentManager.addAssignment.
 */
package com.calnetix.server;

import com.melletix.entities.AssignementAnswer;
import com.melletix.entities.TreasureAssignment;
import com.calnetix.managers.AddAssignmentManager;

import java.util.ArrayList;

public class WebServiceCallsTest {
	 
	 private static WebServiceCallsTest instance = null;
	 
	 /**
	  * Lazily creates a shared instance, although testSetAssignmentCall is static and does not
	  * need it.
	  */
	 public static WebServiceCallsTest getInstance()
	 {
		  if(instance == null)
			   instance = new WebServiceCallsTest();
		  return instance;
	 }
	 public static void testSetAssignmentCall() 
	 {
		  TreasureAssignment ass = new TreasureAssignment();
		  AssignementAnswer ansr = new AssignementAnswer("answerText", true, 1);
		  // The answer list holds exactly one answer, the one built just above.
		  ArrayList<AssignementAnswer> ansList = new ArrayList<AssignementAnswer>();
		  ansList.add(ansr);
		  ass.setAnswers(ansList);
		  ass.setTimer("test timer");
		  ass.setTitle("test title");
		  ass.setType(1);
		  ass.setDescription("test desc");
		  ass.setStockAssignmentId("1");
		  ass.setOverlayImage("stockOverlayImage");
		  ass.setAssignmentId(1);
		  
		  AddAssignmentManager addAssignmentManager = new AddAssignmentManager();
		  addAssignmentManager.addAssignment(ass,1);
	 }

}
