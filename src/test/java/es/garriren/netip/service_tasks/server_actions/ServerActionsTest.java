package es.garriren.netip.service_tasks.server_actions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest {

    private DataConnection request(String action) {
        return new DataConnection().setSource("other").setRequestId("R1").setQueueResponse("replies")
                .setAction(action).setData("hello");
    }

    @Test
    public void echoIsAnsweredToItsSenderWithItsRequestKept() {
        DataConnection reply = new ServerActions().executeAction(request("echo"), ServerActions.ACTION_FROM.UDP);
        assertTrue(reply.isReply());
        assertFalse(reply.isError());
        assertEquals("R1", reply.getRequestId());
        assertEquals("replies", reply.getQueueResponse());
        assertArrayEquals(new String[]{"other"}, reply.getTargets());
        assertEquals("hello", reply.getData());
        // A reply that comes back is not answered again.
        assertNull(new ServerActions().executeAction(reply, ServerActions.ACTION_FROM.UDP));
    }

    @Test
    public void unknownActionIsAnsweredWithAnError() {
        DataConnection reply = new ServerActions().executeAction(request("no_such_action"), ServerActions.ACTION_FROM.TALK_SOCKET);
        assertTrue(reply.isError());
        assertEquals("R1", reply.getRequestId());
    }
}
