/*
 * Hosts the editor for a single sequence step. Its fragment is built from the values
 * MultipleActivityBase holds, with the step taken from the first extra object.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.Menu;

public class SequenceStepActivity extends MultipleActivityBase
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (restart) return;

        setTitle("Sequence Step");

        menuID = R.menu.standard_context_with_speaker;
        typeName = "";

        createFragment(new SequenceStepFragment(category, parent, parentFragment, listener,
                (SequenceStep)others[0], newPiece));
    }


  // override this method
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The fragment's visibility is set only after the base menu has been created.
    boolean result = super.onCreateOptionsMenu(menu);
    ((SequenceStepFragment)fragment).setVisibility();
    return result;
  }
}
