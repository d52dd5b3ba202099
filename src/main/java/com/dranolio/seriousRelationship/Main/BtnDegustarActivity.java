package com.dranolio.seriousRelationship.Main;

import com.dranolio.seriousRelationship.R;

/**
 * Opened by the dislike button.
 */
public class BtnDegustarActivity extends BtnVotoActivity {
    public BtnDegustarActivity() {
        super(R.drawable.ic_dislike);
    }
}
