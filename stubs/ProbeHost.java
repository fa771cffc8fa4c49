// Stand-in for the web host (www.microsoft.com:80) that FtpGoServer.run() connects to
// only to learn this machine's address. Run: java stubs/ProbeHost.java PORT
// It listens on 127.0.0.1 at PORT and accepts and closes each connection.

import java.net.InetAddress;
import java.net.ServerSocket;

public class ProbeHost {
   public static void main(String[] args) throws Exception {
      ServerSocket ss=new ServerSocket(Integer.parseInt(args[0]),10,InetAddress.getByName("127.0.0.1"));
      while (true) ss.accept().close();
   }
}
