package com.dranolio.seriousRelationship.Utils;

import android.content.Context;

/**
 * Firebase helpers of the search screen, which only constructs it.
 */
public class FirebaseMethods {
    private Context mContext;

    public FirebaseMethods(Context context) {
        this.mContext = context;
    }
}
