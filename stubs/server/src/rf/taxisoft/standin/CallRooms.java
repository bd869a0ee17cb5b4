package rf.taxisoft.standin;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import rf.taxisoft.standin.chat.ChatServer;
import rf.taxisoft.standin.chat.Room;

/**
 * Stand-in for the taxi server that can't be had here: joins the Worker API's chat and call rooms
 * ({@link WorkerSozv}) to the chat/call stand-in. The rooms' links point at the chat server, which
 * takes a room it does not hold yet over from the Worker API with its id and tokens, the other
 * side named by the room's counterparty_name (the caller when the client called, else the callee).
 *
 * Use: CallRooms.link(taxiServer, chatServer) once both run (TaxiServer.start does so with its
 * chat side); {@link #transport} sets how a driver's
 * calls run (the Worker API's /api/sozv/transport); {@link #clientCalls} makes the client of an
 * order call the driver and gives the push the driver's phone then gets.
 */
public final class CallRooms {
    private CallRooms() {
    }

    public static void link(TaxiServer server, ChatServer chat) {
        server.worker.setRoomOrigin(chat.origin());
        chat.lookup = token -> {
            synchronized (server) {
                for (Data.Account a : server.data.accounts.values())
                    for (JsonObject r : server.worker.sozv.rooms(server.worker.worker(a)))
                        if (token.equals(WorkerApi.str(r, "room_token", ""))) {
                            final Room room = chat.adopt(WorkerApi.lng(r, "id", 0), WorkerApi.str(r, "kind", ""),
                                    WorkerApi.lng(r, "order_id", 0), token, WorkerApi.str(r, "caller_token", ""),
                                    WorkerApi.str(r, "callee_token", ""));
                            if (r.has("counterparty_name"))
                                chat.calls.name(room, "client".equals(WorkerApi.str(r, "initiator_role", ""))
                                        ? "caller" : "callee", WorkerApi.str(r, "counterparty_name", ""));
                            return room;
                        }
            }
            return null;
        };
    }

    /** The transport (sdk or own) of the driver's calls, driver_android_call of /api/sozv/transport. */
    public static void transport(TaxiServer server, String login, String mode) {
        synchronized (server) {
            server.worker.worker(server.data.byLogin(login)).object("sozv_transport").addProperty("driver_android_call", mode);
        }
    }

    /**
     * The client of an order calls the driver in the order's room, the driver being the callee:
     * the data of the push that announces it (room_direct_url, room_id, room_token, order_id,
     * initiator_role, initiator_name, communication_mode: call).
     */
    public static Map<String, String> clientCalls(TaxiServer server, String login, long orderId, String client) {
        synchronized (server) {
            final JsonObject room = server.worker.sozv.orderRoom(server.worker.worker(server.data.byLogin(login)),
                    orderId, "driver-client");
            room.addProperty("initiator_role", "client");
            room.addProperty("counterparty_name", client);
            final Map<String, String> push = new LinkedHashMap<>();
            push.put("communication_mode", "call");
            push.put("room_direct_url", server.worker.sozv.url(room, "callee"));
            push.put("room_id", String.valueOf(WorkerApi.lng(room, "id", 0)));
            push.put("room_token", WorkerApi.str(room, "room_token", ""));
            push.put("order_id", String.valueOf(orderId));
            push.put("initiator_role", "client");
            push.put("initiator_name", client);
            return push;
        }
    }
}
