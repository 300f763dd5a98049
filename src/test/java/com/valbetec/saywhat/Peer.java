package com.valbetec.saywhat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.VCard;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other phone: a plain Smack connection to the project's XMPP server, logged in as an
 * account whose user name and password are its full number, as the app's accounts are.
 */
public final class Peer {

    private static final Random RANDOM = new Random();

    public final String countryCode;
    public final String localNum;
    public final XMPPConnection connection;
    /** Message bodies received, as sent on the wire. */
    public final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

    /** A fresh Israeli mobile number, so that runs against the same server do not meet. */
    public static String newLocalNum() {
        return "54" + (1000000 + RANDOM.nextInt(9000000));
    }

    /** An account on the server with no card, connected and not logged in. */
    public static XMPPConnection account(String user, String password) throws XMPPException {
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
        connection.connect();
        connection.getAccountManager().createAccount(user, password, new HashMap<String, String>());
        return connection;
    }

    public Peer(String countryCode, String localNum, String firstName, String lastName) throws XMPPException {
        this.countryCode = countryCode;
        this.localNum = localNum;
        connection = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, "localhost"));
        connection.connect();
        try {
            connection.getAccountManager().createAccount(number(), number(), new HashMap<String, String>());
        } catch (XMPPException e) {
            if (e.getXMPPError() == null || e.getXMPPError().getCode() != 409) {
                throw e;
            }
        }
        connection.login(number(), number());
        VCard card = new VCard();
        card.setFirstName(firstName);
        card.setLastName(lastName);
        card.setPhoneHome("PN", countryCode + " " + localNum);
        card.save(connection);
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add((Message) packet);
            }
        }, new MessageTypeFilter(Message.Type.chat));
    }

    public String number() {
        return countryCode + localNum;
    }

    public String jid() {
        return number() + "@localhost";
    }

    public VCard card(String number) throws XMPPException {
        VCard card = new VCard();
        card.load(connection, number + "@localhost");
        return card;
    }

    public void send(String number, String body) {
        Message message = new Message(number + "@localhost", Message.Type.chat);
        message.setBody(body);
        connection.sendPacket(message);
    }

    /** The next message whose body starts with the prefix, within the time given. */
    public Message next(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Message m = received.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && m.getBody() != null && m.getBody().startsWith(prefix)) {
                return m;
            }
        }
        return null;
    }

    /** The next chat message of the app's protocol, acknowledged as the app acknowledges it. */
    public com.valbetec.saywhat.phone.ChatMessage nextChat(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Message m = next("MSG: ", 100);
            if (m == null) {
                continue;
            }
            com.valbetec.saywhat.phone.ChatMessage chat = com.valbetec.saywhat.phone.ChatMessage.parse(
                    org.jivesoftware.smack.util.StringUtils.parseBareAddress(m.getFrom()), m.getBody().substring(5));
            if (!"chat_ack".equals(chat.getMsgType())) {
                send(chat.getFrom(), "MSG: " + com.valbetec.saywhat.phone.ChatMessage.createAckMessage(chat).formatMsg());
            }
            if (type.equals(chat.getMsgType())) {
                return chat;
            }
        }
        return null;
    }

    public void close() {
        connection.disconnect();
    }
}
