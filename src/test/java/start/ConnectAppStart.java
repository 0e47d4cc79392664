/*
 * Runs the Connect application through ConnectRun and prints its progress rather than asserting,
 * using CycleAppStart's printing helpers. Each print follows AppRun.settle or AppRun.advance, so
 * writes and reported states have been handled first. Models are found in FPManager by the toys'
 * addresses and cast to their Connect classes. The Seahorse's offline queue is observed through
 * the intents that ConnectRun.heard collects.
 */
package start;

import android.content.Intent;

import com.brivono.ConnectRun;
import com.brivono.FPSConnectApplication;
import com.brivono.api.constants.FPBLEConstants.CONNECT_PERIPHERAL_TYPE;
import com.brivono.api.constants.FPBLEConstants.VOLUME;
import com.brivono.api.models.FPConnectBaseModel.ACCESSORY_STATE;
import com.brivono.api.models.FPSeahorseModel;
import com.brivono.api.models.FPSleeperModel;
import com.brivono.api.models.FPSleeperModel.SLEEPER_MOTION;
import com.brivono.api.models.FPSleeperModel.SOUND_MODE_SLEEPER;
import com.brivono.api.models.FPSwingModel;
import com.brivono.api.models.FPSwingModel.SOUND_MODE_SWING;
import com.brivono.api.models.FPSwingModel.SWING_SPEED_CONTROL;
import com.brivono.api.models.SeahorseTest;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.api.ble.FPManager;
import com.norbeza.api.models.FPModel;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInToy;

/**
 * Starts the Connect app, as Android does with it as the application, and prints what it started
 * with; then pairs a stand-in Sleeper and Swing, sends them a few commands and prints what each
 * toy received and each model's state once the toys reported theirs; last, a power-saving Seahorse
 * gets a command while it sleeps, which goes out when it wakes.
 */
@Config(application = FPSConnectApplication.class)
public class ConnectAppStart extends AppTest {

    @Test
    public void start() {
        ConnectRun.start();
        CycleAppStart.printStart();

        // The casts hold only if FPManager built a sleeper model and a swing model for these
        // types; otherwise they throw ClassCastException.
        StandInToy loSleeperToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SLEEPER, "00:11:22:33:55:01");
        StandInToy loSwingToy = ConnectRun.paired(CONNECT_PERIPHERAL_TYPE.SWING, "00:11:22:33:55:02");
        FPSleeperModel loSleeper = (FPSleeperModel) FPManager.instance().getModel(loSleeperToy.address);
        FPSwingModel loSwing = (FPSwingModel) FPManager.instance().getModel(loSwingToy.address);
        System.out.println("Paired: " + loSleeper.getUserName() + " " + loSleeper.getPeripheralConnStatus()
                + ", " + loSwing.getUserName() + " " + loSwing.getPeripheralConnStatus());

        loSleeper.sendMotionRequest(SLEEPER_MOTION.SLEEPER_MOTION_SLOW);
        loSleeper.sendSoundModeRequest(SOUND_MODE_SLEEPER.SLEEPER_MODE_MUSIC);
        loSwing.sendSwingSpeedStateRequest(SWING_SPEED_CONTROL.SWING_SPEED_PLUS);
        loSwing.sendMusicRequest(SOUND_MODE_SWING.MODE_MUSIC_1);
        loSwing.sendMobileStateRequest(ACCESSORY_STATE.MOTOR_ON_LIGHTS_ON);
        loSwing.sendVolumeChangeLevelRequest(VOLUME.LEVEL_3);
        // Settling lets all six requests go out before the toys' received commands are printed.
        AppRun.settle();
        CycleAppStart.printReceived(loSleeperToy);
        CycleAppStart.printReceived(loSwingToy);

        // the toys do as they were told and report it: slow motion and music, soft power on;
        // speed 1, music 1 at volume 3, motor and lights on
        loSleeperToy.setState(new byte[]{0x0C, 0, (byte) 0x80, 0, 0, 1});
        loSwingToy.setState(new byte[]{1, 0x19, 3, 0, (byte) 190, 1});
        // 500 ms lets the toys' state notifications reach the models before toString prints them.
        AppRun.advance(500);
        System.out.println(loSleeper);
        System.out.println(loSwing);

        // a Seahorse saves power: it sleeps between advertisements, so a command waits for it
        StandInToy loSeahorseToy = ConnectRun.paired(SeahorseTest.seahorse(CONNECT_PERIPHERAL_TYPE.SEAHORSE, ConnectRun.PAIRING));
        FPSeahorseModel loSeahorse = (FPSeahorseModel) FPManager.instance().getModel(loSeahorseToy.address);
        // Listening starts before the drop, so the list holds the queued and sent intents in the
        // order heard; get(0) throws if none arrived.
        List<Intent> loQueue = ConnectRun.heard(FPModel.FP_COMMAND_ADDED_TO_OFFLINE_QUEUE_KEY, FPModel.FP_SENT_COMMANDS_FROM_OFFLINE_QUEUE_KEY);
        loSeahorseToy.dropConnection();
        AppRun.advance(3000);
        // After 3 s without a link the toy stops answering connections, so the sound request
        // cannot be delivered and is expected to wait in the offline queue.
        loSeahorseToy.answersConnections = false;
        loSeahorse.sendSoundModeRequest(FPSeahorseModel.SOUND_MODE_SEAHORSE.OCEAN_WAVES);
        AppRun.settle();
        System.out.println("Seahorse asleep: " + loQueue.get(0).getAction() + ", it received " + loSeahorseToy.stateCommands.size() + " commands");
        loSeahorseToy.answersConnections = true;
        // Answering again and advertising lets the app reconnect within 3 s and send what was
        // queued; the last intent heard is printed.
        loSeahorseToy.advertise();
        AppRun.advance(3000);
        System.out.println("Seahorse awake: " + loQueue.get(loQueue.size() - 1).getAction());
        CycleAppStart.printReceived(loSeahorseToy);
    }
}
