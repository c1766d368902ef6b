/*
 * Shared integer codes and string keys that link the tool screens, the background services and the
 * RxBus traffic between them. Services tag each ServerMsg with a service id such as PING_SERVICE
 * and post it under the SERVER_MSG type. The other groups name tool types, service states,
 * main-view refresh requests, extra keys and the services' class names.
 */
package com.example.usung.toolkit.bean;

public class Constants {
    public static final String APP_CHECK_URL = "http://apps.example/android/ToolKitTxt.txt";
    //----Ping
    public static final int PING = 0;
    public static final String PING_IP = "ping_ip";
    //----Telnet
    public static final int TELNET = 1;
    public static final String TELNET_IP = "telnet_ip";
    public static final String TELNET_PORT = "telnet_port";
    //----TCP Client
    public static final int TCP_CLIENT = 2;
    public static final String TCP_CLIENT_IP = "tcp_client_ip";
    public static final String TCP_CLIENT_PORT = "tcp_client_port";
    //----UDP Client
    public static final int UDP_CLIENT = 3;
    public static final String UDP_CLIENT_IP = "udp_client_ip";
    public static final String UDP_CLIENT_PORT = "udp_client_port";
    //----TCP Server
    public static final int TCP_SERVER = 5;
    public static final String TCP_SERVER_PORT = "tcp_server_port";

    //----UDP Server
    public static final int UDP_SERVER = 6;
    public static final String UDP_SERVER_PORT = "udp_server_port";
    //-----Messenger Service code
    public static final int DELIVER = 4;
    /**
     * Service state codes, with 0 meaning not started.
     */
    public static final int STARTING = 1;
    public static final int STARTED = 2;
    public static final int UNSTART = 0;

    //------Refresh Main View
    public static final int NEED_REFRESH_MAIN_PING_VIEW = 1001;
    public static final int NEED_REFRESH_MAIN_TELNET_VIEW = 1002;
    public static final int NEED_REFRESH_MAIN_TCP_CLIENT_VIEW = 1003;
    public static final int NEED_REFRESH_MAIN_UDP_CLIENT_VIEW = 1004;

    /**
     * Message type codes for RxBus posts; the shown services post every log entry under
     * SERVER_MSG.
     */
    public static final int MINE_MSG = 10002;//我自己发送的消息
    public static final int SERVER_MSG = 10001;//其他设备发送的消息

    //-----Services
    public static final int PING_SERVICE = 101;
    public static final int TELNET_SERVICE = 102;
    public static final int TCP_CLIENT_SERVICE = 103;
    public static final int UDP_CLIENT_SERVICE = 104;

    public static final int TCP_SERVER_SERVICE = 105;
    public static final int UDP_SERVER_SERVICE = 106;
    /**
     * Fully qualified names of the service classes in the servers package; renaming or moving a
     * service class means changing its string here too.
     */
    public static final String PINGSERVICE = "com.example.usung.toolkit.servers.PingService";
    public static final String TELNETSERVICE = "com.example.usung.toolkit.servers.TelnetService";
    public static final String TCPCLIENTSERVICE = "com.example.usung.toolkit.servers.TcpClientService";
    public static final String UDPCLIENTSERVICE = "com.example.usung.toolkit.servers.UdpClientService";
    public static final String TCPSERVERSERVICE = "com.example.usung.toolkit.servers.TcpServerService";
    public static final String UDPSERVERSERVICE = "com.example.usung.toolkit.servers.UdpServerService";
    //Language
    public static final String LANGUAGE = "language";
    public static final int NEED_REFRESH_MAIN_TCP_SERVER_VIEW = 1005;
    public static final int NEED_REFRESH_MAIN_UDP_SERVER_VIEW = 1006;

}
