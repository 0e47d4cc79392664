package start;

import com.brinoren.LoggerActivity;
import com.brivono.FPSConnectApplication;
import com.norbeza.api.AppRun;

import com.norbeza.api.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Starts the Connect app, as Android does with it as the application, and prints what it started with. */
@Config(application = FPSConnectApplication.class)
public class ConnectAppStart extends AppTest {

    @Test
    public void start() {
        AppRun.device();
        AppRun.startService();
        AppRun.launch(LoggerActivity.class);
        CycleAppStart.printStart();
    }
}
