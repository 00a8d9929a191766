/*
 * Finds game rooms hosted on the local network over UDP and checks the JSON messages exchanged
 * with them. discoverRooms broadcasts one discover request carrying a random nonce to every
 * private subnet broadcast address, to the limited broadcast address and to loopback. It then
 * collects matching room replies for two seconds and hands the list to the UI callback as a JSON
 * string. The closed and stopped flags end the send and listen loops early. resetSession bumps
 * generation and closes the current HostSession, and close calls it before stopping the executor.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LanDiscovery implements Closeable {
  /**
   * One shared generator supplies both the discovery nonces and any other randomHex output.
   */
  public static final SecureRandom random = new SecureRandom();
  /**
   * The executor has exactly one worker and a queue of 128; DiscardPolicy silently drops any task
   * submitted while the queue is full or after shutdown.
   */
  public final UiTaskConsumer callback; public final ThreadPoolExecutor executor;
  public final AtomicBoolean started;
  public volatile boolean closed, stopped;
  /**
   * Incremented by every resetSession call; discoverRooms only echoes the generation it is given in
   * its result.
   */
  public volatile int generation;
  public volatile HostSession session;
  public Thread thread;
  public LanDiscovery(UiTaskConsumer callback) {
    executor = new ThreadPoolExecutor(1,1,0,TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(128),new LanThreadFactory(),new ThreadPoolExecutor.DiscardPolicy());
    started = new AtomicBoolean();
    this.callback = callback;
  }
  /**
   * The nonce lets replies to this request be told apart from stray or earlier replies.
   */
  public final void discoverRooms(int generation) {
    LinkedHashMap<String, JSONObject> seen = new LinkedHashMap<>();
    String nonce = randomHex(16);
    try (DatagramSocket socket = new DatagramSocket()) {
      // The 250 ms receive timeout makes the listen loop wake at least four times a second to
      // recheck closed, stopped and the deadline; the timeout exception is swallowed by the inner
      // catch.
      socket.setBroadcast(true); socket.setSoTimeout(250);
      // The set drops duplicate addresses, so two interfaces on the same subnet get a single
      // packet; its iteration order is unspecified.
      HashSet<String> targets = new HashSet<>(getLocalAddresses(true)); targets.add("255.255.255.255"); targets.add("127.0.0.1");
      byte[] payload = jsonOf("v",1,"type","discover","nonce",nonce).toString().getBytes(StandardCharsets.UTF_8);
      for (String target : targets) {
        if (stopped) break;
        // A failed send to one target is ignored so the remaining targets are still tried.
        try { socket.send(new DatagramPacket(payload,payload.length, InetAddress.getByName(target),45873)); } catch (IOException ignored) {}
      }
      // nowMillis is monotonic, so clock changes cannot shorten or extend the two-second window.
      long deadline = nowMillis()+2000L;
      while (!closed && !stopped && nowMillis() < deadline) {
        try {
          // The buffer is one byte larger than the limit: a datagram that was truncated fills all
          // 1025 bytes and is then rejected by the length check.
          DatagramPacket packet = new DatagramPacket(new byte[1025], 1025); socket.receive(packet);
          if (packet.getLength()>1024 || !isPrivateAddress(packet.getAddress().getHostAddress())) continue;
          JSONObject m = parseJson(new String(packet.getData(),0,packet.getLength(),StandardCharsets.UTF_8));
          String room = optStringField(m,"room"); int port = m.optInt("port",0);
          // Replies are keyed by room, so a repeat for the same room overwrites its entry but
          // keeps its first position. Once 32 rooms are stored, every reply is refused, including
          // updates to rooms already stored. A valid reply needs v 1, type room, the same nonce, a
          // 32-hex room id and a port from 1024 to 65535.
          if (m.optInt("v")==1 && "room".equals(optStringField(m,"type"))
              && nonce.equals(optStringField(m,"nonce")) && LanDiscovery.isRoomId(room) && port>=1024 && port<=65535 && seen.size()<32) seen.put(room, jsonOf("room",room,"address",packet.getAddress().getHostAddress(),"port",port,"full",m.optBoolean("full",false)));
        } catch (Exception ignored) {}
      }
    } catch (IOException ignored) {}
    // If the socket cannot be opened, the callback still receives an empty rooms list, unless the
    // object has been closed.
    if (!closed) callback.accept(jsonOf("type","rooms","generation",generation,"rooms",new JSONArray(seen.values())).toString());
  }
  @Override
  public final void close() { closed=true; resetSession(); executor.shutdownNow(); }
  public static long nowMillis() { return System.nanoTime() / 1_000_000L; }
  public static ArrayList<String> getLocalAddresses(boolean subnet) {
    ArrayList<String> addresses = new ArrayList<>();
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      while (ifaces != null && ifaces.hasMoreElements())
        for (InterfaceAddress a : ifaces.nextElement().getInterfaceAddresses())
          if (a.getAddress() instanceof Inet4Address && isPrivateAddress(a.getAddress().getHostAddress()) && !a.getAddress().isLoopbackAddress()) {
            // With subnet true, each address is replaced by its broadcast address, which is null
            // on interfaces without one, and such addresses are skipped.
            InetAddress addr = subnet ? a.getBroadcast() : a.getAddress();
            if (addr != null) addresses.add(addr.getHostAddress());
          }
    } catch (Exception ignored) {}
    return addresses;
  }
  /**
   * Accepts exactly 32 lowercase hex digits, the shape randomHex(16) produces.
   */
  public static boolean isRoomId(String room) { return room != null && room.length() == 32 && room.matches("[a-f0-9]+"); }
  /**
   * Accepts the guest token the page makes once: 32 lowercase hex digits, as isRoomId does.
   */
  public static boolean isValidToken(String token) { return isRoomId(token); }
  public static boolean isPrivateAddress(String address) {
    if (address == null || !address.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
    String[] p = address.split("\\."); int[] n = new int[4];
    // Leading zeros are rejected because "010" parses to 10, and "10" does not equal "010".
    for (int i=0;i<4;i++) { n[i] = Integer.parseInt(p[i]); if (n[i]>255 || !p[i].equals(Integer.toString(n[i]))) return false; }
    return n[0]==10 || n[0]==127 || (n[0]==192&&n[1]==168) || (n[0]==172&&n[1]>=16&&n[1]<=31) || (n[0]==169&&n[1]==254);
  }
  public static String randomHex(int bytes) {
    byte[] value = new byte[bytes]; random.nextBytes(value); StringBuilder out = new StringBuilder();
    // Masking with 255 stops negative bytes from sign-extending, so the byte -1 becomes "ff". The
    // output has two characters per byte.
    for (int i=0;i<bytes;i++) out.append(String.format(Locale.ROOT,"%02x", value[i]&255)); return out.toString();
  }
  public final synchronized void resetSession() { generation++; HostSession s=session; if (s!=null) s.close(); }
  /**
   * Takes alternating key and value arguments; an odd count or a non-String key surfaces as
   * IllegalArgumentException.
   */
  public static JSONObject jsonOf(Object... values) {
    JSONObject object = new JSONObject();
    try { for (int i=0;i<values.length;i+=2) object.put((String) values[i], values[i+1]); }
    catch (Exception error) { throw new IllegalArgumentException(error); }
    return object;
  }
  // Rejects payloads nested deeper than 12 levels before handing them to the JSON parser.
  public static JSONObject parseJson(String text) throws IOException, JSONException {
    // The escaped flag is set only inside strings, so a quote or bracket after a backslash in a
    // string does not change depth. Stray closers can push depth below zero; that is not checked
    // here.
    int depth=0; boolean inString=false, escaped=false;
    for (int i=0;i<text.length();i++) {
      char c=text.charAt(i); if (escaped) { escaped=false; continue; }
      if (inString && c=='\\') escaped=true; else if (c=='"') inString=!inString;
      else if (!inString && (c=='{'||c=='[')) { depth++; if (depth>12) throw new IOException("depth"); }
      else if (!inString && (c=='}'||c==']')) depth--;
    }
    return new JSONObject(text);
  }
  public static boolean isValidSignal(JSONObject m,boolean fresh) {
    // attempt must be absent or 0. The type field then selects which of the checks below applies.
    if (m==null||m.optInt("attempt",0)!=0) return false; String type=optStringField(m,"type");
    JSONObject descriptor=m.optJSONObject("description"); JSONObject candidate=m.optJSONObject("candidate");
    if ("description".equals(type)) {
      // A fresh exchange expects an offer, any other an answer, and the SDP is capped at 49152
      // characters.
      return (fresh?"offer":"answer").equals(optStringField(descriptor,"type")) && optStringField(descriptor,"sdp")!=null && optStringField(descriptor,"sdp").length()<=49152;
    }
    if ("candidate".equals(type)) {
      // If the candidate object is missing, the first test is already false, so the later calls on
      // candidate never run. isNull also holds when sdpMid or sdpMLineIndex is absent.
      return optStringField(candidate,"candidate")!=null && optStringField(candidate,"candidate").length()<=4096
        && (candidate.isNull("sdpMid")||(optStringField(candidate,"sdpMid")!=null && optStringField(candidate,"sdpMid").length()<=256))
        && (candidate.isNull("sdpMLineIndex")||(candidate.opt("sdpMLineIndex") instanceof Integer && candidate.optInt("sdpMLineIndex")>=0 && candidate.optInt("sdpMLineIndex")<=32));
    }
    // connected is always accepted; start only when fresh and iceServers is an empty array.
    return "connected".equals(type)||(fresh&&"start".equals(type)&&m.optJSONArray("iceServers")!=null&&m.optJSONArray("iceServers").length()==0);
  }
  /**
   * Returns null for a null object, a missing key, or a non-string value: a number 5 gives null,
   * not "5".
   */
  public static String optStringField(JSONObject m,String key){Object v=m==null?null:m.opt(key);return v instanceof String?(String)v:null;}
  /**
   * A daemon thread does not keep the JVM alive once the other threads have ended.
   */
  public static void startDaemon(Runnable r) { Thread thread=new Thread(r,"KingPong LAN socket"); thread.setDaemon(true); thread.start(); }
}
