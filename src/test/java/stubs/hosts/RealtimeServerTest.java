/*
 * Connects two real ably-java clients to the realtime stand-in: a message published by one
 * reaches the other (and not the publisher, which asked for no echo), and each sees the other's
 * presence, including the member that was there before it attached (presence sync).
 */
package stubs.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// ably-java looks at android.os.Build when android-all is on the class path, as the app's runs do.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RealtimeServerTest {
    private RealtimeServer server;
    private int port;

    @Before
    public void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new RealtimeServer(port);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop(1000);
    }

    private AblyRealtime client(String clientId) throws Exception {
        ClientOptions options = new ClientOptions();
        options.realtimeHost = "127.0.0.1";
        options.restHost = "127.0.0.1";
        options.port = port;
        options.tls = false;
        options.useBinaryProtocol = false;
        options.clientId = clientId;
        options.token = Jwt.realtimeToken(clientId, 3600);
        options.echoMessages = false;
        return new AblyRealtime(options);
    }

    private static void enter(Channel channel, String clientId) throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        channel.presence.enterClient(clientId, null, new CompletionListener() {
            @Override
            public void onSuccess() {
                entered.countDown();
            }

            @Override
            public void onError(ErrorInfo reason) {
            }
        });
        assertTrue("presence enter acknowledged", entered.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void publishReachesTheOtherMemberAndPresenceIsShared() throws Exception {
        AblyRealtime tablet = client("tablet-1");
        AblyRealtime phone = client("phone-1");
        try {
            Channel tabletChannel = tablet.channels.get("shop-1");
            BlockingQueue<Message> tabletGot = new LinkedBlockingQueue<>();
            tabletChannel.subscribe(tabletGot::add);
            enter(tabletChannel, "tablet-1");

            // The phone attaches after the tablet entered: the sync gives it the tablet.
            Channel phoneChannel = phone.channels.get("shop-1");
            BlockingQueue<Message> phoneGot = new LinkedBlockingQueue<>();
            BlockingQueue<PresenceMessage> tabletPresence = new LinkedBlockingQueue<>();
            tabletChannel.presence.subscribe(p -> {
                if (!p.clientId.equals("tablet-1")) tabletPresence.add(p);
            });
            phoneChannel.subscribe(phoneGot::add);
            enter(phoneChannel, "phone-1");

            PresenceMessage seen = tabletPresence.poll(10, TimeUnit.SECONDS);
            assertEquals("phone-1", seen.clientId);
            assertEquals(PresenceMessage.Action.enter, seen.action);
            boolean phoneSeesTablet = false;
            for (PresenceMessage pm : phoneChannel.presence.get(true)) phoneSeesTablet |= pm.clientId.equals("tablet-1");
            assertTrue(phoneSeesTablet);

            phoneChannel.publish(new Message("data", "{\"recipient_id\":\"tablet-1\"}", "phone-1"), null);
            Message got = tabletGot.poll(10, TimeUnit.SECONDS);
            assertEquals("data", got.name);
            assertEquals("{\"recipient_id\":\"tablet-1\"}", got.data);
            assertEquals("phone-1", got.clientId);
            assertEquals(null, phoneGot.poll(500, TimeUnit.MILLISECONDS));

            phone.close();
            PresenceMessage left = tabletPresence.poll(10, TimeUnit.SECONDS);
            assertEquals(PresenceMessage.Action.leave, left.action);
            assertEquals("phone-1", left.clientId);
        } finally {
            tablet.close();
            phone.close();
        }
    }
}
