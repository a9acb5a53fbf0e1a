// Stand-in for the remote end of an RFCOMM connection: Robolectric's BluetoothSocket shadow, whose
// connect() first asks the earbud stand-in whether the remote device listens on the socket's service
// UUID (refused with an IOException, as a real connect fails, when nothing does).
package io.flutter.host;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowEarbudSocket extends ShadowBluetoothSocket {
    @RealObject private BluetoothSocket realSocket;

    @Implementation
    @Override
    protected void connect() throws IOException {
        Runnable start = EarbudStandIn.INSTANCE.accept(realSocket, this);
        super.connect();
        start.run();
    }
}
