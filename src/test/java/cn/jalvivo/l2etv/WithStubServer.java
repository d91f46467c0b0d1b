package cn.jalvivo.l2etv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.Host;
import stubserver.StubServer;

/** Each test runs with the stub server started and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStubServer {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.open(0);
        Host.useServer(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
