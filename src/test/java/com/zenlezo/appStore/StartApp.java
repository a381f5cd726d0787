package com.zenlezo.appStore;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: MainActivity under Robolectric against the stub server, its home
 * screen left in target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.home_recycler);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        screenshot(activity, "target/home.png");
    }
}
