package com.dranolio.seriousRelationship.Main;

import com.dranolio.seriousRelationship.R;

/**
 * Opened by the like button.
 */
public class BtnGustarActivity extends BtnVotoActivity {
    public BtnGustarActivity() {
        super(R.drawable.ic_like);
    }
}
