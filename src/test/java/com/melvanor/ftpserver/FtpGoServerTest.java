/*
 * Tests the FTP server by running real FtpSession objects over loopback sockets and checking each
 * reply line and data transfer. open() binds a listener on a free port, connects a client, accepts
 * the server end and runs an FtpSession on it in its own thread; connect() then checks the
 * greeting. cmd() sends one CRLF-terminated command and reads one reply; pasv() and transfer() add
 * the passive data connection on top of that. Static state is shared across tests, including
 * FtpGoServer's prefix, labels and root, FtpSession's byte totals, and the prefs file in the
 * working directory, so totals are checked as differences.
 */
package com.melvanor.ftpserver;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the window and FtpSession over loopback sockets, as FtpGoServer.run() joins them

public class FtpGoServerTest {
   /**
    * Each test gets a fresh, empty directory to use as the served root, removed afterwards.
    */
   @Rule public TemporaryFolder tmp=new TemporaryFolder();
   static final InetAddress LO=InetAddress.getLoopbackAddress();
   /**
    * A relative path, so it resolves against the working directory where FtpGoServer reads and
    * writes its prefs.
    */
   static final File PREFS=new File("FtpGoServer.prefs");
   Socket s;
   BufferedReader in;
   PrintStream out;

   /**
    * Removing the prefs after every test keeps one test's saved root and timeout from reaching the
    * next FtpGoServer constructor.
    */
   @After public void clean() { PREFS.delete(); }

   // a session made as run() makes it, with the labels and prefix the running window sets
   void open(boolean readOnly,String ro,String rw,boolean timeout) throws Exception { open(tmp.getRoot(),readOnly,ro,rw,timeout); }

   /**
    * Each call replaces s, in and out, so later commands in a test always go to the newest
    * session.
    */
   void open(File root,boolean readOnly,String ro,String rw,boolean timeout) throws Exception {
      // The prefix matches the one pasv() checks, and the labels give the session fresh counters
      // to write to.
      FtpGoServer.passivePrefix="227 Entering Passive Mode (127,0,0,1,";
      FtpGoServer.uploadedLabel=new JLabel("0");
      FtpGoServer.downloadedLabel=new JLabel("0");
      // Port 0 asks for any free port; binding to loopback keeps the test off other interfaces.
      ServerSocket ss=new ServerSocket(0,10,LO);
      Socket c=new Socket(LO,ss.getLocalPort());
      // The client connects before accept(), which the backlog allows; s keeps the server end so
      // idleTimeoutClosesControl can read its timeout.
      s=ss.accept();
      // Only one connection is needed, so the listener is closed right after accept.
      ss.close();
      new Thread(new FtpSession(s,LO,readOnly,root,ro,rw,timeout)).start();
      connect(c);
   }

   void connect(Socket c) throws Exception {
      // Reads and writes use US-ASCII, and readLine() strips the CRLF the server sends.
      in=new BufferedReader(new InputStreamReader(c.getInputStream(),"US-ASCII"));
      out=new PrintStream(c.getOutputStream(),true,"US-ASCII");
      assertEquals("220 Features: a p .",in.readLine());
   }

   String cmd(String line) throws Exception {
      // The CRLF is written explicitly because println would use the platform line separator;
      // flush sends the line before readLine blocks.
      out.print(line+"\r\n");
      out.flush();
      return in.readLine();
   }

   /**
    * Keeps only the three-digit reply code, e.g. "257 \"/\"" becomes "257".
    */
   String code(String line) throws Exception { return cmd(line).substring(0,3); }

   Socket pasv() throws Exception {
      String r=cmd("PASV");
      assertTrue(r,r.startsWith("227 Entering Passive Mode (127,0,0,1,"));
      // For a reply ending "(127,0,0,1,195,80)" the split gives six numbers, and the port is
      // 195*256+80 = 50000.
      String[] n=r.substring(r.indexOf('(')+1,r.indexOf(')')).split(",");
      return new Socket(LO,Integer.parseInt(n[4])*256+Integer.parseInt(n[5]));
   }

   // runs a transfer command over PASV, returns what came over the data connection
   String transfer(String line) throws Exception {
      Socket d=pasv();
      // The data socket is already open before the command, so the server can start sending as
      // soon as it replies 150.
      assertEquals("150",code(line));
      // readAllBytes() returns only when the server closes the data connection, which marks the
      // end of the transfer.
      String got=new String(d.getInputStream().readAllBytes(),"US-ASCII");
      d.close();
      assertEquals("226 OK",in.readLine());
      return got;
   }

   void file(String name,String text) throws Exception {
      File f=new File(tmp.getRoot(),name);
      // Creating parent directories lets names such as "d/f.bin" make nested files.
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(),text);
   }

   @Test public void launchLoadsPrefs() throws Exception {
      // Writes the prefs layout the constructor reads: the root path as UTF, then the timeout
      // flag.
      DataOutputStream dos=new DataOutputStream(new FileOutputStream(PREFS));
      dos.writeUTF(tmp.getRoot().getAbsolutePath());
      dos.writeBoolean(true);
      dos.close();
      FtpGoServer w=new FtpGoServer();
      assertEquals(tmp.getRoot().getAbsolutePath(),w.dname.getText());
      assertEquals(tmp.getRoot(),FtpGoServer.root);
      assertTrue(w.timeoutButton.isSelected());
      w.dispose();
   }

   @Test public void startServesRoot() throws Exception {
      // A loopback listener that run() is pointed at through the two ftpgo.probe properties below.
      ServerSocket probe=new ServerSocket(0,10,LO); // stands in for the web host run() connects to
      System.setProperty("ftpgo.probeHost","127.0.0.1");
      System.setProperty("ftpgo.probePort",String.valueOf(probe.getLocalPort()));
      FtpGoServer w=new FtpGoServer();
      file("shared.txt","x");
      FtpGoServer.root=tmp.getRoot();
      w.start.doClick();
      // Polls up to 100 times, 50 ms apart, about 5 seconds in all, until the window shows the ftp
      // URL.
      for (int i=0;i<100&&!w.url.getText().startsWith("ftp:");i++) Thread.sleep(50);
      assertEquals("ftp://127.0.0.1",w.url.getText());
      assertFalse(w.start.isEnabled());
      DataInputStream di=new DataInputStream(new FileInputStream(PREFS));
      assertEquals(tmp.getRoot().getAbsolutePath(),di.readUTF());
      di.close();
      // The window's server listens on the fixed FTP port 21, so this test needs that port free on
      // loopback.
      connect(new Socket(LO,21));
      // With no passwords set, USER logs in at once with 230.
      assertEquals("230",code("USER u"));
      assertTrue(transfer("LIST").contains(" shared.txt\r\n"));
      w.dispose();
      probe.close();
   }

   @Test public void readOnlyLogin() throws Exception {
      // Read-only with a password: commands other than USER and PASS get 550 until PASS succeeds,
      // and MKD is refused even after login.
      open(true,"ro","",false);
      assertEquals("331",code("USER u"));
      assertEquals("550",code("PWD"));
      assertEquals("550",code("PASS bad"));
      assertEquals("230",code("PASS ro"));
      assertEquals("257",code("PWD"));
      assertEquals("550",code("MKD x"));
      open(true,"","",false);
      assertEquals("230",code("USER u"));
      assertEquals("257",code("PWD"));
   }

   @Test public void readWriteLogin() throws Exception {
      // The rw password grants writing and the ro password only reading; with ro empty any
      // password logs in read-only, and with rw empty USER alone logs in with write access.
      open(false,"ro","rw",false);
      assertEquals("331",code("USER u"));
      assertEquals("550",code("PASS bad"));
      assertEquals("230",code("PASS rw"));
      assertEquals("257",code("MKD a"));
      open(false,"ro","rw",false);
      assertEquals("230",code("PASS ro"));
      assertEquals("550",code("MKD b"));
      open(false,"","rw",false);
      assertEquals("230",code("PASS anything"));
      assertEquals("550",code("MKD b"));
      open(false,"ro","",false);
      assertEquals("230",code("USER u"));
      assertEquals("257",code("MKD b"));
   }

   @Test public void navigate() throws Exception {
      new File(tmp.getRoot(),"a/b").mkdirs();
      open(true,"","",false);
      assertEquals("257 \"/\"",cmd("PWD"));
      assertEquals("250 \"/a\"",cmd("CWD a"));
      assertEquals("250 \"/a/b\"",cmd("CWD b"));
      assertEquals("250 \"/a\"",cmd("CWD /a"));
      assertEquals("550",code("CWD /nothere"));
      // CDUP at the root stays at "/", while CWD .. from the root gives 550.
      assertEquals("250 \"/\"",cmd("CDUP"));
      assertEquals("250 \"/\"",cmd("CDUP"));
      assertEquals("550",code("CWD .."));
      assertEquals("257 \"/\"",cmd("PWD"));
      // The symlink gives a root whose path differs from its canonical form; the session must
      // still report paths relative to it and stop CDUP there.
      File link=new File(tmp.getRoot(),"link"); // a root that is not canonical
      Files.createSymbolicLink(link.toPath(),new File(tmp.getRoot(),"a").toPath());
      open(link,true,"","",false);
      assertEquals("257 \"/\"",cmd("PWD"));
      assertEquals("250 \"/b\"",cmd("CWD b"));
      assertEquals("250 \"/\"",cmd("CDUP"));
      assertEquals("250 \"/\"",cmd("CDUP"));
      assertEquals("250 \"/b\"",cmd("CWD b"));
   }

   @Test public void list() throws Exception {
      file("f.txt","12345");
      new File(tmp.getRoot(),"sub").mkdir();
      open(true,"","",false);
      String l=transfer("LIST");
      // The listing lines look like Unix ls output: permissions, the size 5 for f.txt, then the
      // name and CRLF.
      assertTrue(l,l.matches("(?s).*-rw-r--r-- .* 5 .* f\\.txt\r\n.*"));
      assertTrue(l,l.matches("(?s).*drwxr-xr-x .* sub\r\n.*"));
   }

   @Test public void activeTransferToLowBytePort() throws Exception {
      file("f.txt","active");
      ServerSocket ds=null;
      // Tries 1025, 1281, 1537 and so on, stepping by 256 so the port's low byte is always 1 (1025
      // = 4*256+1).
      for (int p=1025;ds==null;p+=256) try { ds=new ServerSocket(p,1,LO); } catch (Exception e) {}
      int p=ds.getLocalPort();
      open(true,"","",false);
      // An address other than the client's own is refused, even with a valid port.
      assertEquals("550",code("PORT 127,0,0,2,"+(p>>8)+","+(p&0xff))); // not the client's address
      assertEquals("200 OK",cmd("PORT 127,0,0,1,"+(p>>8)+","+(p&0xff)));
      assertEquals("150",code("RETR f.txt"));
      Socket d=ds.accept();
      assertEquals("active",new String(d.getInputStream().readAllBytes(),"US-ASCII"));
      assertEquals("226 OK",in.readLine());
      d.close();
      ds.close();
   }

   @Test public void download() throws Exception {
      file("d/f.bin","hello there");
      open(true,"","",false);
      // The total is static and grows across tests, so only the increase is checked.
      long before=FtpSession.downloadedTotal;
      // "hello there" is 11 bytes, which is also how much the download total must grow.
      assertEquals("213 11",cmd("SIZE d/f.bin"));
      assertEquals("hello there",transfer("RETR d/f.bin"));
      assertEquals(before+11,FtpSession.downloadedTotal);
      assertEquals("550",code("RETR nothere"));
      // SIZE on a directory is refused.
      assertEquals("550",code("SIZE d"));
   }

   @Test public void upload() throws Exception {
      open(false,"","",false);
      long before=FtpSession.uploadedTotal;
      Socket d=pasv();
      assertEquals("150",code("STOR up.txt"));
      OutputStream os=d.getOutputStream();
      os.write("uploaded".getBytes());
      // Closing the data stream ends the upload; the server then replies 226.
      os.close();
      assertEquals("226 OK",in.readLine());
      assertEquals("uploaded",Files.readString(new File(tmp.getRoot(),"up.txt").toPath()));
      // "uploaded" is 8 bytes.
      assertEquals(before+8,FtpSession.uploadedTotal);
      open(true,"","",false);
      assertEquals("550",code("STOR ro.txt"));
      assertFalse(new File(tmp.getRoot(),"ro.txt").exists());
   }

   @Test public void manageFiles() throws Exception {
      File root=tmp.getRoot();
      file("old.txt","x");
      new File(root,"e").mkdir();
      open(true,"","",false);
      assertEquals("550",code("MKD d"));
      assertEquals("550",code("RNFR old.txt"));
      assertEquals("550",code("DELE old.txt"));
      assertEquals("550",code("RMD e"));
      assertTrue(new File(root,"old.txt").exists()&&new File(root,"e").exists());
      open(false,"","",false);
      assertEquals("257",code("MKD d"));
      assertTrue(new File(root,"d").isDirectory());
      assertEquals("350",code("RNFR old.txt"));
      assertEquals("250",code("RNTO d/new.txt"));
      assertTrue(new File(root,"d/new.txt").exists());
      // Once RNTO has used the pending RNFR, a second RNTO without a new RNFR gets 550.
      assertEquals("550",code("RNTO other.txt"));
      // RMD refuses a directory that still has a file in it.
      assertEquals("550",code("RMD d"));
      assertEquals("250",code("DELE d/new.txt"));
      assertEquals("250",code("RMD d"));
      assertFalse(new File(root,"d").exists());
   }

   @Test public void otherReplies() throws Exception {
      open(true,"","",false);
      assertEquals("215 UNIX Type: L8",cmd("SYST"));
      assertEquals("200 OK",cmd("TYPE I"));
      // Commands the session does not handle, such as NOOP, get "550 Error".
      assertEquals("550 Error",cmd("NOOP"));
      assertEquals("221 Bye.",cmd("QUIT"));
      // After 221 the server closes the control connection, so readLine() returns null.
      assertNull(in.readLine());
   }

   @Test public void idleTimeoutClosesControl() throws Exception {
      open(true,"","",true);
      // With timeout on, the session sets 1200000 ms, 20 minutes, on its end of the control
      // socket.
      assertEquals(1200000,s.getSoTimeout());
      // Shortening the timeout on the server end: PWD arrives in time and is answered, then the
      // next 300 ms wait expires and the session closes the connection.
      s.setSoTimeout(300); // the next wait for a command is cut short
      assertEquals("257 \"/\"",cmd("PWD"));
      assertNull(in.readLine());
   }
}
