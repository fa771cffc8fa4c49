/*
 * Serves one FTP client over its control socket. run reads CRLF-terminated command lines,
 * dispatches on their leading keyword and writes numeric replies until QUIT or end of stream.
 * Every client path goes through resolveFile, which confines it to the canonical root. LIST, STOR
 * and RETR need a data socket opened beforehand by PORT (outbound connect) or PASV (one-shot
 * listener), and they reset it to null afterwards, so each transfer needs a fresh PORT or PASV.
 * All sessions share the passive port numbers and byte totals through static synchronized methods.
 */
package com.melvanor.ftpserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

// FTP Protocol handler

class FtpSession implements Runnable {
   /**
    * Single failure reply used for bad logins, commands sent before login, rejected paths and
    * unknown commands.
    */
   final static String ERROR_REPLY="550 Error\r\n";
   /**
    * Indexed by Calendar.MONTH, which counts January as 0.
    */
   final static String[] mons={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
   
   static long uploadedTotal,downloadedTotal;
   
   /**
    * Reused first for reading each command line and then for building replies, so a handler must
    * not rely on its earlier contents.
    */
   StringBuffer replyBuffer=new StringBuffer(256);
   byte[] transferBuffer=new byte[512];
   /**
    * Because the counter starts at 5000, the first PASV is given port 5001.
    */
   static int passivePort=5000; // starting and current port for passive transfers
   
   boolean readOnly, loggedIn;
   Socket controlSocket,dataSocket;
   InetAddress localAddress;
   InputStreamReader controlReader;
   PrintStream controlWriter;
   Calendar calendar=Calendar.getInstance();
   
   // Process session arguments
   
   File root,currentDir,renameFrom;
   String requestLine,rPath,readOnlyPassword,readWritePassword;
   /**
    * Length of the canonical root path, used to strip the root from the directory shown to the
    * client.
    */
   int rLen;
   
   /**
    * Canonicalises the root so the prefix checks in resolveFile compare canonical paths. When the
    * password for the chosen mode is blank, the session begins logged in: USER gets 230 and PASS
    * is not needed.
    */
   public FtpSession(Socket controlSocket,InetAddress localAddress,boolean readOnly,
      File rootDir,String readOnlyPassword, String readWritePassword, boolean useTimeout) throws Exception {
         this.controlSocket=controlSocket;
         this.localAddress=localAddress;
         this.readOnly=readOnly;
         currentDir=rootDir.getCanonicalFile();
         root=currentDir;
         this.readOnlyPassword=readOnlyPassword;
         this.readWritePassword=readWritePassword;
         // 1,200,000 ms is 20 minutes; a control read blocked longer throws, which ends the
         // session.
         if (useTimeout) controlSocket.setSoTimeout(1200000); // 20 mins
         rPath=root.getPath();
         rLen=rPath.length();
         if (readOnly&&readOnlyPassword.equals("")) loggedIn=true;
         else if (!readOnly&&readWritePassword.equals("")) loggedIn=true;
   }

   /**
    * Example: after 9199 the next increment reaches 9200 and jumps to 9210, so 9200 to 9209 are
    * never handed out. Reaching 65500 restarts the cycle by returning 5000.
    */
   static synchronized int nextPassivePort() { // dole out next passive port
      if (++passivePort==9200) passivePort+=10;
      if (passivePort==65500) passivePort=5000;
      return passivePort;
   }

   /**
    * The label shows whole megabytes: 3,145,728 bytes shifted right by 20 gives 3.
    */
   static synchronized void addUploaded(long qty) { // add quantity to uploaded count
      FtpSession.uploadedTotal+=qty;
      FtpGoServer.uploadedLabel.setText(String.valueOf(FtpSession.uploadedTotal>>20));
   }

   static synchronized void addDownloaded(long qty) { // add quantity to downloaded count
      FtpSession.downloadedTotal+=qty;
      FtpGoServer.downloadedLabel.setText(String.valueOf(FtpSession.downloadedTotal>>20));
   }

   public void run() { // interaction with client
      try {
         controlReader=new InputStreamReader(controlSocket.getInputStream(),"US-ASCII");
         // With auto-flush on, each reply, which ends in a newline, is sent to the client at once.
         controlWriter=new PrintStream(controlSocket.getOutputStream(),true,"US-ASCII");
         // Greeting sent once, before the first command is read.
         controlWriter.print("220 Features: a p .\r\n"); 
         while (true) {
            int x;
            char c;
            replyBuffer.setLength(0);
         // read command line
            while (true) {
               // A read of -1 (end of stream) or a NUL character ends the line; if nothing was
               // buffered, the session ends without a reply.
               if ((x=controlReader.read())<=0) {
                  if (replyBuffer.length()<=0) return; // connection closed
                  break;
               }
               if ((c=(char)x)=='\r') {
                  // Assumes CR is followed by LF and skips that one character unread.
                  controlReader.skip(1); // swallow lf
                  break;
               }
               replyBuffer.append(c);
            }

         // convert to string & trim off trailing spaces

            x=replyBuffer.length();
            // Example: "CWD pub  " is cut to "CWD pub", so paths never carry trailing spaces. A
            // line of only spaces becomes empty and is ignored.
            for (int i=x-1;i>=0&&(replyBuffer.charAt(i)==' ');i--) replyBuffer.setLength(--x);
            if (x==0) continue; // skip empty lines
            requestLine=replyBuffer.toString();

            // Commands match by case-sensitive prefix of the whole line, tested in this order.
            // Each argument starts one space after the keyword.
            if (requestLine.startsWith("SYST")) {
	            controlWriter.print("215 UNIX Type: L8\r\n");
            } else if (requestLine.startsWith("USER")) {
               controlWriter.print(loggedIn?"230 OK\r\n":"331 Need password\r\n"); // always logged in if no password!
            } else if (requestLine.startsWith("PASS")) {
               // A PASS line is accepted if the session is already logged in or the line ends with
               // the current mode's password. In read & write mode, any PASS succeeds and
               // downgrades to read only when the read-only password is blank; a line ending with
               // the read-only password also downgrades to read only. Anything else gets 550, and
               // the session stays logged out.
               if (loggedIn||(readOnly&&requestLine.endsWith(readOnlyPassword))||(!readOnly&&requestLine.endsWith(readWritePassword))) {
                  // ok
               } else if (!readOnly&&readOnlyPassword.equals("")) {
                  readOnly=true;
               } else if (!(!readOnly&&requestLine.endsWith(readOnlyPassword))) { // fail
                  controlWriter.print(ERROR_REPLY);
                  continue;
               } else readOnly=true; // RO login using RO password
               controlWriter.print("230 OK\r\n");
               loggedIn=true;
            } else if (!loggedIn) {
               controlWriter.print(ERROR_REPLY);

            } else if (requestLine.startsWith("PORT")) { // "PORT h1,h2,h3,h4,p1,p2"
               replyBuffer.setLength(0);
               int from=5,n=0,comma;
               for(;n<4;n++) {
                  comma=requestLine.indexOf(',',from);
                  replyBuffer.append(requestLine.substring(from,comma));
                  if (n!=3) replyBuffer.append('.');
                  from=comma+1;
	           }
               String ip=replyBuffer.toString();
               // The address must equal the client's own control-connection address; otherwise the
               // reply is 550 and no data socket is opened.
               if (!InetAddress.getByName(ip).equals(controlSocket.getInetAddress())) { // no third-party hosts
                  controlWriter.print(ERROR_REPLY);
                  continue;
               }
               comma=requestLine.indexOf(',',from);
               replyBuffer.setLength(0);
               replyBuffer.append(Integer.toHexString(Integer.parseInt(requestLine.substring(from,comma))));
               // High byte 19 becomes hex "13". Low byte 137 ORed with 0x100 gives "189", and
               // dropping the first digit leaves two digits even below 16. "1389" then parses as
               // 5001.
               replyBuffer.append(Integer.toHexString(0x100|Integer.parseInt(requestLine.substring(comma+1))).substring(1)); // low byte as two hex digits
               // Connects out to the client immediately, before any transfer command arrives.
               dataSocket=new Socket(ip,Integer.parseInt(replyBuffer.toString(),16));
               controlWriter.print("200 OK\r\n");

            } else if (requestLine.startsWith("PASV")) { // "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)"
	            replyBuffer.setLength(0);
	            x=nextPassivePort();
	            // Port 5001 splits into 5001>>>8 = 19 and 5001&0xff = 137, appended after the
	            // shared address prefix.
	            replyBuffer.append(FtpGoServer.passivePrefix).append(x>>>8&0xff).append(',');
               replyBuffer.append(x&0xff).append(')').append("\r\n");
               ServerSocket passiveSocket=new ServerSocket(x,10,localAddress);
               // Copies the control timeout, so with no timeout configured, accept waits
               // indefinitely for the client.
               passiveSocket.setSoTimeout(controlSocket.getSoTimeout());
               controlWriter.print(replyBuffer.toString());
               // Blocks until the client connects; the listener is closed after that one
               // connection or on failure.
               try { dataSocket=passiveSocket.accept();
               } finally { passiveSocket.close(); }

            } else if (requestLine.startsWith("LIST")) {
	            controlWriter.print("150 OK\r\n");
               // Needs a data socket from PORT or PASV; without one this throws and the session
               // ends.
               PrintStream ps=new PrintStream(dataSocket.getOutputStream());
               String size;
               // Lists only the current directory; any argument after LIST is ignored.
               File files[]=currentDir.listFiles();
               for (x=0;x<files.length;x++) {
                  replyBuffer.setLength(0);
                  if (files[x].isDirectory()) replyBuffer.append("drwxr-xr-x   2 ftpgo    server  ");
                  else replyBuffer.append("-rw-r--r--   1 ftpgo    server  ");
                  size=files[x].isDirectory()?"512":String.valueOf(files[x].length());
                  // Right-aligns the size in nine columns, e.g. "1234" gets five leading spaces;
                  // directories always show 512.
                  for (c=0;c<9-size.length();c++) replyBuffer.append(' ');
                  replyBuffer.append(size).append(' ');
                  calendar.setTimeInMillis(files[x].lastModified());
                  replyBuffer.append(mons[calendar.get(Calendar.MONTH)]).append(' ');
                  size=String.valueOf(calendar.get(Calendar.DATE));
                  // The day is zero-padded to two digits, and the year always appears where a time
                  // might otherwise go.
                  if (size.length()==1) replyBuffer.append('0');
                  replyBuffer.append(size).append(' ').append(' ');
                  replyBuffer.append(String.valueOf(calendar.get(Calendar.YEAR))).append(' ').append(files[x].getName()).append("\r\n");
                  ps.print(replyBuffer.toString());
               }
               dataSocket.close();
               dataSocket=null;
               controlWriter.print("226 OK\r\n");
               System.gc();

            } else if (requestLine.startsWith("STOR")) {
               // Refused in read-only mode, for paths outside the root, and for an existing
               // directory or unwritable file; an existing writable file is overwritten.
               File f=resolveFile(5);
               if (readOnly||f==null||(f.exists()&&(f.isDirectory()||!f.canWrite()))) {
                  controlWriter.print(ERROR_REPLY);
               } else {
                  controlWriter.print("150 OK\r\n");
                  // cs closes both streams, and closing the socket's input stream also closes the
                  // socket.
                  long qty=cs(dataSocket.getInputStream(),new FileOutputStream(f));
                  addUploaded(qty);
                  dataSocket.close();
                  dataSocket=null;
                  controlWriter.print("226 OK\r\n");
                  }

            } else if (requestLine.startsWith("RETR")) {
               File f=resolveFile(5);
               if (f==null||!f.exists()||f.isDirectory()||!f.canRead()) {
                  controlWriter.print(ERROR_REPLY);
               } else {
                  controlWriter.print("150 OK\r\n");
                  long qty=cs(new FileInputStream(f),dataSocket.getOutputStream());
                  addDownloaded(qty);
                  dataSocket.close();
                  dataSocket=null;
                  controlWriter.print("226 OK\r\n");
                  }

            } else if (requestLine.startsWith("MKD")) { 
               // Index 4 because MKD, like CWD and RMD, has a three-letter keyword.
               File f=resolveFile(4);
               if (readOnly||f==null||f.exists()) controlWriter.print(ERROR_REPLY);
               else {
                  controlWriter.print(f.mkdir()?"257 OK\r\n":ERROR_REPLY);
               }

            } else if (requestLine.startsWith("CWD")) {
      		   // Only a readable directory inside the root can become current; the reply reports
      		   // the new path.
      		   File f=resolveFile(4);
               if (f!=null&&f.exists()&&f.isDirectory()&&f.canRead()) {
                  currentDir=f;
                  sendWorkingDirectory("250");
               } else controlWriter.print(ERROR_REPLY);

            } else if (requestLine.startsWith("SIZE")) { // return file length
               File f=resolveFile(5);
               if (f==null||!f.exists()||f.isDirectory()||!f.canRead()) {
                  controlWriter.print(ERROR_REPLY);
               } else {
                  replyBuffer.setLength(0);
                  replyBuffer.append("213 ").append(f.length()).append("\r\n");
                  controlWriter.print(replyBuffer.toString());
               }

            } else if (requestLine.startsWith("CDUP")) {
               // At the root, CDUP leaves the directory unchanged but still replies 250.
               if (!currentDir.equals(root)) currentDir=currentDir.getParentFile();
               sendWorkingDirectory("250");

            } else if (requestLine.startsWith("DELE")) {
                File f=resolveFile(5);
                 if (readOnly||f==null||!f.exists()||f.isDirectory()||!f.canWrite()) controlWriter.print(ERROR_REPLY);
                 else {
                    controlWriter.print(f.delete()?"250 OK\r\n":ERROR_REPLY);
               	}

            } else if (requestLine.startsWith("RMD")) {
                  File f=resolveFile(4);
                  // Only an empty directory can be removed.
                  if (readOnly||f==null||!f.exists()||!f.isDirectory()||!f.canWrite()||(f.list().length!=0)) controlWriter.print(ERROR_REPLY);
                  else {
                     controlWriter.print(f.delete()?"250 OK\r\n":ERROR_REPLY);
              	}

            } else if (requestLine.startsWith("PWD")) {
               sendWorkingDirectory("257");

            } else if (requestLine.startsWith("TYPE")) {
	            // TYPE is accepted but has no effect; every transfer copies raw bytes.
	            controlWriter.print("200 OK\r\n");

            } else if (requestLine.startsWith("RNFR")) {
               // The source is remembered only after passing the read-only and write checks; RNTO
               // relies on that, since it never tests read-only itself.
               File f=resolveFile(5);
               if (readOnly||f==null||!f.exists()||!f.canWrite()) {
                  controlWriter.print(ERROR_REPLY);
                  renameFrom=null;
               } else {
                  renameFrom=f;
                  controlWriter.print("350 \r\n");
               }

            } else if (requestLine.startsWith("RNTO")) {
			      File f=resolveFile(5);
               // renameFrom is cleared on every RNTO outcome, so each RNTO needs its own preceding
               // RNFR. A target that already exists is refused.
               if (renameFrom==null||f==null||f.exists()) {
                  controlWriter.print(ERROR_REPLY);
                  renameFrom=null;

               } else {
                  controlWriter.print(renameFrom.renameTo(f)?"250 OK\r\n":ERROR_REPLY);
                  renameFrom=null;
               }

            } else if (requestLine.startsWith("QUIT")) {
               controlWriter.print("221 Bye.\r\n");
               return;
            } else controlWriter.print(ERROR_REPLY);
         }
      } catch (Exception e) {
			// Any exception, including a control read timeout, ends the session after printing its
			// message.
			System.out.println(e.getMessage());
      } finally { try {
            // Both sockets are closed however the loop ends.
            if (dataSocket!=null) dataSocket.close();
            if (controlSocket!=null) controlSocket.close();
         } catch (Exception n) {}
         System.gc();
      }
   }

   // convert command line path to valid file object, null if outside the root

	File resolveFile(int start) throws Exception {
		// Example with root /srv/ftp and current directory /srv/ftp/pub: "RETR a.txt" gives
		// /srv/ftp/pub/a.txt and "RETR /a.txt" gives /srv/ftp/a.txt. "RETR ../../etc/x"
		// canonicalises to /srv/etc/x and returns null. A bare keyword with no argument also
		// returns null.
		if (start>=requestLine.length()) return null;
      String path=requestLine.substring(start);
		File f=new File(path.startsWith("/")?root:currentDir,path).getCanonicalFile();
      String fullPath=f.getAbsolutePath();
      // Appending the separator keeps a sibling such as /srv/ftp2 from matching the /srv/ftp
      // prefix; the root itself is accepted.
      if (!fullPath.equals(rPath)&&!fullPath.startsWith(rPath.endsWith(File.separator)?rPath:rPath+File.separator)) return null;
      return f;
   }

   // send current directory relative to the root

   void sendWorkingDirectory(String code) {
      // Example: root /srv/ftp with current directory /srv/ftp/pub sends 257 "/pub", and at the
      // root it sends "/". Backslash separators become slashes.
      String path=currentDir.getAbsolutePath();
      int len=path.length();
      replyBuffer.setLength(0);
      replyBuffer.append(code).append(" \"");
      if (len>rLen) replyBuffer.append(path.substring(rLen).replace('\\','/'));
      else replyBuffer.append('/');
      replyBuffer.append('"').append("\r\n");
      controlWriter.print(replyBuffer.toString());
   }

   // copy stream to stream, closing both, returns byte count

   public long cs(InputStream in, OutputStream out) throws IOException {
      // Copies in 512-byte chunks through the shared transferBuffer until read returns -1. Both
      // streams are closed even when copying fails, and the count is returned only on success.
      int x;
      long qty=0;
      try {
      while ((x=in.read(transferBuffer,0,transferBuffer.length))>-1) {
         qty+=x;
         out.write(transferBuffer,0,x);
      }
      } finally {
      in.close();
      out.close();
      }
      return qty;
   }
}
