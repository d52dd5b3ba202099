package com.dranolio.seriousRelationship;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dranolio.seriousRelationship.Login.Login;
import com.dranolio.seriousRelationship.Main.MainActivity;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void nonPlayInstallOpensLoginAndShowsDeck() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final SwipeFlingAdapterView frame = activity.findViewById(R.id.frame);
        waitFor(() -> frame.getAdapter() != null && frame.getAdapter().getCount() > 0);
    }
}
