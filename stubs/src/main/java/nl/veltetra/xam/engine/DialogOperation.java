package nl.veltetra.xam.engine;

import nl.evlavel.cheyenne.engine.Dialog;

/**
 * Stand-in for the dataset host's marker of an operation that runs within a dialog.
 */
public interface DialogOperation {

	void setDialog(Dialog pDialog);

	Dialog getDialog();
}
