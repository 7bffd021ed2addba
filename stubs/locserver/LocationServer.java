/* Stand-in for the app's location server (not to be had here): a small working replacement that
   listens on TCP port 2016, reads one '#'-delimited request line a connection and answers it from
   the accounts, devices, fixes and alerts it keeps, loaded from a plain data file (see
   sample-data.txt for its form), then waits for the app to close the connection.
   Run: java -cp target/classes locserver.LocationServer [data file]. */
package locserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LocationServer {
    public static final int PORT = 2016;
    static final String SUCCESS = "#401#Success#";
    static final String FAILURE = "#401#Failure#";
    static final String SN_WRONG = "#405#EqtSnWrong#";

    public static class Account {
        public String id, user, password, email, phone, registrationId;
    }

    public static class Fix {
        public String time, lat, lng, type, speed, course;
    }

    public static class Device {
        public String sn, owner, name, phone, power, state, mode, fenceEnabled, swv, vin;
        public String fenceLat, fenceLng, fenceRadius, fenceStart, fenceEnd;
        public final List<Fix> fixes = new ArrayList<Fix>();

        Fix lastFix() {
            return fixes.isEmpty() ? null : fixes.get(fixes.size() - 1);
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    /** Alerts not yet handed out: serial, time, type, content. */
    private final Deque<String[]> alerts = new ArrayDeque<String[]>();
    private ServerSocket serverSocket;
    private Thread acceptor;
    /** Answered connections that the app has not closed yet. */
    private final AtomicInteger open = new AtomicInteger();

    /** Loads the state from lines of '|'-separated fields; see sample-data.txt. */
    public LocationServer(Reader data) throws IOException {
        BufferedReader in = new BufferedReader(data);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account": {
                    Account a = new Account();
                    a.id = f[1]; a.user = f[2]; a.password = f[3]; a.email = f[4]; a.phone = f[5];
                    accounts.put(a.user, a);
                    break;
                }
                case "device": {
                    Device d = new Device();
                    d.sn = f[1]; d.owner = f[2].isEmpty() ? null : f[2]; d.name = f[3]; d.phone = f[4];
                    d.power = f[5]; d.state = f[6]; d.mode = f[7]; d.swv = f[8]; d.vin = f[9];
                    d.fenceEnabled = f[10]; d.fenceLat = f[11]; d.fenceLng = f[12]; d.fenceRadius = f[13];
                    d.fenceStart = f[14]; d.fenceEnd = f[15];
                    devices.put(d.sn, d);
                    break;
                }
                case "fix": {
                    Fix x = new Fix();
                    x.time = f[2]; x.lat = f[3]; x.lng = f[4]; x.type = f[5]; x.speed = f[6]; x.course = f[7];
                    List<Fix> fixes = devices.get(f[1]).fixes;
                    int i = fixes.size();
                    while (i > 0 && fixes.get(i - 1).time.compareTo(x.time) > 0) {
                        i--;
                    }
                    fixes.add(i, x);
                    break;
                }
                case "alert":
                    alerts.add(new String[] {f[1], f[2], f[3], f[4]});
                    break;
                default:
                    throw new IOException("unknown line: " + line);
            }
        }
    }

    public synchronized Account account(String user) {
        return accounts.get(user);
    }

    public synchronized Device device(String sn) {
        return devices.get(sn);
    }

    /** Listens on the given port of this machine and answers each connection on its own thread. */
    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int openConnections() {
        return open.get();
    }

    /** Closes the port; it is free again when this returns. */
    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        acceptor.join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            String request = in.readLine();
            if (request != null) {
                String reply = answer(request);
                System.out.println(request + " -> " + reply);
                open.incrementAndGet();
                out.println(reply);
                // one request a connection: the app closes its end once it has read the reply
                s.setSoTimeout(10000);
                try {
                    in.readLine();
                    open.decrementAndGet();
                } catch (SocketTimeoutException e) {
                    System.out.println(request + " : the app left its connection open");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The reply to one request line such as "#303#user#pwd#". */
    public synchronized String answer(String request) {
        if (!request.startsWith("#") || !request.endsWith("#") || request.length() < 2) {
            return FAILURE;
        }
        String[] f = request.substring(1, request.length() - 1).split("#", -1);
        try {
            switch (f[0] + "/" + f.length) {
                case "301/5": return register(f[1], f[2], f[3], f[4]);
                case "302/4": return changePassword(f[1], f[2], f[3]);
                case "303/3": return login(f[1], f[2]);
                case "304/3": return addDevice(f[1], f[2]);
                case "305/3": return removeDevice(f[1], f[2]);
                case "306/2": return status(f[1]);
                case "307/3": return setMode(f[1], f[2]);
                case "308/3": return rename(f[1], f[2]);
                case "309/3": return track(f[1], f[2]);
                case "310/2": return findPassword(f[1]);
                case "311/3": return setPhone(f[1], f[2]);
                case "312/3": return setRegistrationId(f[1], f[2]);
                case "314/7": return setFence(f[1], f[2], f[3], f[4], f[5], f[6]);
                case "315/3": return enableFence(f[1], f[2]);
                case "316/2": return nextAlert(f[1]);
                default: return FAILURE;
            }
        } catch (RuntimeException e) {
            return FAILURE;
        }
    }

    private Account accountById(String id) {
        for (Account a : accounts.values()) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    private String register(String user, String password, String email, String phone) {
        if (accounts.containsKey(user)) {
            return "#405#UserNameExist#";
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return "#405#EmailExist#";
            }
        }
        int id = 0;
        for (Account a : accounts.values()) {
            id = Math.max(id, Integer.parseInt(a.id));
        }
        Account a = new Account();
        a.id = String.valueOf(id + 1); a.user = user; a.password = password; a.email = email; a.phone = phone;
        accounts.put(user, a);
        return SUCCESS;
    }

    private String login(String user, String password) {
        Account a = accounts.get(user);
        if (a == null) {
            return "#405#UserNameWrong#";
        }
        if (!a.password.equals(password)) {
            return "#405#PasswordWrong#";
        }
        StringBuilder owned = new StringBuilder();
        for (Device d : devices.values()) {
            if (a.id.equals(d.owner)) {
                owned.append(d.name).append(',').append(d.sn).append('#');
            }
        }
        String head = "#" + a.id + "#" + a.user + "#" + a.password + "#" + a.phone + "#" + a.email + "#";
        return owned.length() == 0 ? "#405" + head : "#402" + head + owned;
    }

    private String findPassword(String user) {
        Account a = accounts.get(user);
        if (a == null) {
            return "#405#UserNameWrong#";
        }
        // no mail host here: the mail that would be sent is written out instead
        System.out.println("mail to " + a.email + ": the password of " + a.user + " is " + a.password);
        return SUCCESS;
    }

    private String changePassword(String user, String oldPassword, String newPassword) {
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(oldPassword)) {
            return "#405#ExPasswordWrong#";
        }
        if (newPassword.isEmpty()) {
            return FAILURE;
        }
        a.password = newPassword;
        return SUCCESS;
    }

    private String addDevice(String userId, String sn) {
        Device d = devices.get(sn);
        if (d == null) {
            return SN_WRONG;
        }
        if (accountById(userId) == null || (d.owner != null && !d.owner.equals(userId))) {
            return FAILURE;
        }
        d.owner = userId;
        return "#407#" + d.name + "#" + fixFields(d) + "#" + d.power + "#" + d.state + "#" + d.mode + "#";
    }

    private String removeDevice(String userId, String sn) {
        Device d = devices.get(sn);
        if (d == null) {
            return SN_WRONG;
        }
        if (!userId.equals(d.owner)) {
            return FAILURE;
        }
        d.owner = null;
        return SUCCESS;
    }

    /** lat#lng#speed#course#time#locType of the device's last fix. */
    private static String fixFields(Device d) {
        Fix x = d.lastFix();
        if (x == null) {
            return "0#0#0#0##0";
        }
        return x.lat + "#" + x.lng + "#" + x.speed + "#" + x.course + "#" + x.time + "#" + x.type;
    }

    private String status(String sn) {
        Device d = devices.get(sn);
        if (d == null) {
            return SN_WRONG;
        }
        return "#403#" + d.sn + "#" + fixFields(d) + "#" + d.power + "#" + d.state + "#" + d.mode + "#"
                + d.phone + "#" + d.fenceEnabled + "#" + d.swv + "#" + d.vin + "#"
                + d.fenceLat + "#" + d.fenceLng + "#" + d.fenceRadius + "#" + d.fenceStart + "#" + d.fenceEnd + "#";
    }

    private String setMode(String sn, String mode) {
        Device d = devices.get(sn);
        if (d == null || !mode.matches("[0-3]")) {
            return FAILURE;
        }
        d.mode = mode;
        return SUCCESS;
    }

    private String rename(String sn, String name) {
        Device d = devices.get(sn);
        if (d == null || name.isEmpty()) {
            return FAILURE;
        }
        d.name = name;
        return SUCCESS;
    }

    private String setPhone(String sn, String phone) {
        Device d = devices.get(sn);
        if (d == null || !phone.matches("[0-9]{11}")) {
            return FAILURE;
        }
        d.phone = phone;
        return SUCCESS;
    }

    private String setRegistrationId(String userId, String registrationId) {
        Account a = accountById(userId);
        if (a == null || registrationId.isEmpty()) {
            return FAILURE;
        }
        a.registrationId = registrationId;
        return SUCCESS;
    }

    private String setFence(String sn, String lng, String lat, String radius, String start, String end) {
        Device d = devices.get(sn);
        if (d == null || !start.matches("[0-2][0-9][0-5][0-9]") || !end.matches("[0-2][0-9][0-5][0-9]")) {
            return FAILURE;
        }
        Double.parseDouble(lat);
        Double.parseDouble(lng);
        Integer.parseInt(radius);
        d.fenceLat = lat; d.fenceLng = lng; d.fenceRadius = radius; d.fenceStart = start; d.fenceEnd = end;
        return SUCCESS;
    }

    private String enableFence(String sn, String what) {
        Device d = devices.get(sn);
        if (d == null || !(what.equals("Enable") || what.equals("Disable"))) {
            return FAILURE;
        }
        d.fenceEnabled = what.equals("Enable") ? "1" : "0";
        return SUCCESS;
    }

    /** The device's fixes strictly after the given time, oldest first, ten at most. */
    private String track(String sn, String after) {
        Device d = devices.get(sn);
        if (d == null) {
            return SN_WRONG;
        }
        Timestamp from = Timestamp.valueOf(after);
        StringBuilder fixes = new StringBuilder();
        int count = 0;
        for (Fix x : d.fixes) {
            if (Timestamp.valueOf(x.time).after(from) && count < 10) {
                fixes.append(x.lat).append(',').append(x.lng).append(',').append(x.time).append(',').append(x.type).append('#');
                count++;
            }
        }
        return "#406#" + count + "#" + fixes;
    }

    /** Hands out the next alert of the account's devices, once. */
    private String nextAlert(String userId) {
        if (accountById(userId) == null) {
            return FAILURE;
        }
        for (String[] alert : alerts) {
            Device d = devices.get(alert[0]);
            if (d != null && userId.equals(d.owner)) {
                alerts.remove(alert);
                return "#409#" + alert[0] + "#" + alert[1] + "#" + alert[2] + "#"
                        + URLEncoder.encode(alert[3], StandardCharsets.UTF_8) + "#";
            }
        }
        return "#410#";
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String data = args.length > 0 ? args[0] : "stubs/locserver/sample-data.txt";
        LocationServer server = new LocationServer(new FileReader(data, StandardCharsets.UTF_8));
        server.start(PORT);
        System.out.println("location server on 127.0.0.1:" + PORT + " with " + data);
        Thread.currentThread().join();
    }
}
