/*
 * Builds the Swing window that configures and launches the FTP server, and runs the listener that
 * hands each client connection to an FtpSession thread. The constructor lays out the controls and
 * calls lp to restore the saved root and timeout choice. Start calls sp to save them, locks the
 * settings and starts run on a new thread. run finds the outbound local address, stores the PASV
 * reply prefix in a static field, binds port 21 and loops on accept. Every session reads the
 * static root, passivePrefix and byte-count labels, so run sets passivePrefix before the first
 * accept.
 */
package com.melvanor.ftpserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

public class FtpGoServer extends JFrame implements ActionListener, Runnable {

   /**
    * Directory exposed as the FTP root. lp sets it from saved preferences or the working
    * directory, the Set root chooser can change it, and each new session receives it.
    */
   static File root;
   /**
    * PASV reply text up to and including the comma after the last address byte; sessions append
    * the two port bytes and the closing parenthesis.
    */
   static String passivePrefix;

	JButton start,exit,dir,about;
	JLabel dname,url;
   /**
    * Static so FtpSession's synchronized counter methods can update them; they show running totals
    * in whole megabytes.
    */
   static JLabel uploadedLabel,downloadedLabel;
	JPasswordField ropass,rwpass;
	JRadioButton readWriteButton,readOnlyButton,timeoutButton,noTimeoutButton;

	/**
	 * Lays out seven rows in a single-column grid: root, access mode, timeout, passwords, URL,
	 * byte counts and buttons. A missing window icon is silently ignored.
	 */
	FtpGoServer() {
      try { setIconImage(ImageIO.read(getClass().getResource("l")));
      } catch (Exception i) {}
      setTitle(" FtpGoServer 2.1");
		JPanel p,p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,pok;
		p=new JPanel(new GridLayout(7,1));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p,BorderLayout.CENTER);

		p1=new JPanel();
		p1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Root directory for FTP access"));
		p1.add(dname=new JLabel());
		p.add(p1);
		p1.setToolTipText("Local directory used as virtual FTP root");

		p2=new JPanel();
		ButtonGroup accessGroup=new ButtonGroup();
		p.add(p2);
		p2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Access permission"));
      readOnlyButton=new JRadioButton("Read only");
		accessGroup.add(readOnlyButton);
		p2.add(readOnlyButton);
		// Read only is the default each time the window opens, because the access mode is never
		// saved.
		readOnlyButton.setSelected(true);
		readOnlyButton.setToolTipText("All files in the current directory and below it are read only");
		readWriteButton=new JRadioButton("Read & write");
		accessGroup.add(readWriteButton);
		p2.add(readWriteButton);
		readWriteButton.setToolTipText("Read/Write access to current dir and below");

		p3=new JPanel();
		ButtonGroup bg=new ButtonGroup();
		p.add(p3);
		p3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Control socket timeout"));
		noTimeoutButton=new JRadioButton("No timeout");
		bg.add(noTimeoutButton);
		p3.add(noTimeoutButton);
		noTimeoutButton.setSelected(true);
		timeoutButton=new JRadioButton("Timeout after 20 minutes inactivity");
		bg.add(timeoutButton);
		p3.add(timeoutButton);

		p4=new JPanel(new GridLayout(1,2));
		p.add(p4);
		p5=new JPanel();
		p4.add(p5);
		p5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Read only password"));
		p5.add(ropass=new JPasswordField(10));
		ropass.setToolTipText("<html>This login password is required for read only access.<br>If not specified (ie. blank) all logins get read only access.<br>Username is always ignored.</html>");

		p6=new JPanel();
		p4.add(p6);
		p6.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Read/Write password"));
		p6.add(rwpass=new JPasswordField(10));
		rwpass.setToolTipText("<html>If read & write is allowed this password is required for write access.<br>Neither password is ever stored on disk.</html>");

		p7=new JPanel();
		p7.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"Server URL"));
		p7.add(url=new JLabel("Not running"));
		p.add(p7);

		p8=new JPanel(new GridLayout(1,2));
		p9=new JPanel();
		p9.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"MBytes uploaded"));
		p9.add(uploadedLabel=new JLabel("0"));
		p8.add(p9);
		p10=new JPanel();
		p10.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"MBytes downloaded"));
		p10.add(downloadedLabel=new JLabel("0"));
		p8.add(p10);
		p.add(p8);
		ImageIcon defaultIcon=new ImageIcon(getClass().getResource("d"));

      pok=new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 15));
		p.add(pok);
		pok.setBorder(BorderFactory.createEtchedBorder());
		pok.add(start=new JButton("Start"));
		start.addActionListener(this);
		start.setIcon(defaultIcon);
		start.setToolTipText("Start FTP server running");
		pok.add(dir=new JButton("Set root"));
		dir.addActionListener(this);
		dir.setToolTipText("Directory in local file system to use as virtual root");
		dir.setIcon(defaultIcon);
		pok.add(about=new JButton("About"));
		about.addActionListener(this);
		about.setIcon(defaultIcon);
		pok.add(exit=new JButton("Exit"));
		exit.addActionListener(this);
		exit.setIcon(defaultIcon);
		// Preferences load only after every control exists, since lp writes to dname and the
		// timeout buttons.
		lp();
		// Packing before centering makes getSize return the real window size.
		this.pack();

		// center

		Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension fd=getSize();
      // Example: a 1920x1080 screen and a 400x500 window put the top-left corner at (760, 290).
      setLocation((d.width-fd.width)/2,(d.height-fd.height)/2);
		setVisible(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	/**
	 * Handles the four buttons; only Start and Set root change any state.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src=e.getSource();
		if (src==exit) {
			System.exit(0);
		} else if (src==start) {
			// Settings are saved before the warning below, so they persist even when the user then
			// answers No.
			sp();
			// With Read & write chosen and a blank write password, answering No aborts the start
			// and leaves every control enabled.
			if ((readWriteButton.isSelected())&&(rwpass.getPassword().length==0)
					&&(JOptionPane.showConfirmDialog(this,
						"Are you sure you want to allow Read/Write access with no password?",
						"Security warning",
						JOptionPane.YES_NO_OPTION)==JOptionPane.NO_OPTION)) return;
			// Locks the settings that each session copies at accept time, so every client gets the
			// same access mode, root and passwords.
			start.setEnabled(false);
			dir.setEnabled(false);
			readOnlyButton.setEnabled(false);
			readWriteButton.setEnabled(false);
			ropass.setEditable(false);
			ropass.setEnabled(false);
			rwpass.setEditable(false);
			rwpass.setEnabled(false);
			about.setEnabled(false);
			url.setFont(new Font("Dialog", Font.BOLD, 15));
			url.setForeground(Color.red); // red flag
			url.setText("Starting...");
			// The listener runs off the event thread because its accept loop never returns.
			new Thread(this).start();
		} else if (src==dir) {
			JFileChooser jFileChooser = new JFileChooser();
			jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			jFileChooser.setCurrentDirectory(root);
			jFileChooser.setDialogTitle(" Choose root directory");
			// Only an explicit cancel returns here; the selection is still checked below before it
			// replaces root.
			if (jFileChooser.showOpenDialog(this)==JFileChooser.CANCEL_OPTION) return;
			File fileNew=jFileChooser.getSelectedFile();
			if (fileNew!=null&&fileNew.exists()&&fileNew.isDirectory()) {  // should also test that it is readable
				dname.setText(fileNew.getAbsolutePath());
				root=fileNew;
			}
		} else if (src==about) {
			JOptionPane.showMessageDialog(this,
               "<html><center>FtpGoServer is written by Alex Sample<br>" +
               "at www.vendor.example and is <br>" +
               "subject to international copyright laws.<br> " +
               "No warranties as to the correctness of <br>it's operation are offered or implied." +
               "</center></html>",
					"FtpGoServer",JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Restores root and the timeout choice from FtpGoServer.prefs in the working directory,
	 * reading a UTF path then a boolean in the order sp writes them. A saved path that is no
	 * longer a directory leaves root at the working directory, and any read error is printed while
	 * the defaults stand.
	 */
	public void lp() {
      noTimeoutButton.setSelected(true);
		root=new File(System.getProperty("user.dir"));
		File f=new File("FtpGoServer.prefs");
		if (f.exists()) {
			try {
				DataInputStream di=new DataInputStream(new FileInputStream(f));
				try {
				File x=new File(di.readUTF());
				if (x.exists()&&x.isDirectory()) root=x;
            if (di.readBoolean()) timeoutButton.setSelected(true);
				} finally {
				di.close();
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		dname.setText(root.getAbsolutePath());
	}

	/**
	 * Overwrites the preferences file with the root path and the timeout flag only; the passwords
	 * and access mode are not written.
	 */
	public void sp() {
		try {
			DataOutputStream dos=new DataOutputStream(new FileOutputStream(new File("FtpGoServer.prefs")));
			dos.writeUTF(root.getAbsolutePath());
			dos.writeBoolean(timeoutButton.isSelected());
			dos.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public static void main(String[] args) {
		new FtpGoServer();
	}

	/**
	 * Any failure, such as port 21 being in use or not permitted, ends the listener and shows the
	 * exception message in a dialog.
	 */
	public void run() {
		try {
         // A throwaway outbound connection reveals which local interface address reaches the
         // network. Its host and port come from the ftpgo.probeHost and ftpgo.probePort
         // properties, with a default port of 80. The same address is advertised in PASV replies
         // and used to bind the listener.
         Socket temp=new Socket(System.getProperty("ftpgo.probeHost","www.microsoft.com"),Integer.getInteger("ftpgo.probePort",80));
         InetAddress localAddress=temp.getLocalAddress();
         temp.close();

         // build passive reply header

         StringBuffer replyBuffer=new StringBuffer(100);
         replyBuffer.append("227 Entering Passive Mode (");
         byte[] ip=localAddress.getAddress();
         for (int t=0,length=ip.length;t<length;t++) replyBuffer.append(ip[t]&0xff).append(',');
         passivePrefix=replyBuffer.toString();

         // Listens on the standard FTP control port with a backlog of 10, bound only to the probed
         // address.
         ServerSocket ss=new ServerSocket(21,10,localAddress);
         replyBuffer.setLength(0);
         replyBuffer.append("ftp://");
         for (int t=0,length=ip.length;t<length;t++) replyBuffer.append(ip[t]&0xff).append('.');
         replyBuffer.setLength(replyBuffer.length()-1);
        url.setText(replyBuffer.toString());
       while(true) {
			// Each accepted client gets its own session thread with a snapshot of the current
			// settings; the loop ends only through an exception.
			new Thread(new FtpSession(ss.accept(),localAddress,readOnlyButton.isSelected(),root,new String(ropass.getPassword()),
				new String(rwpass.getPassword()),timeoutButton.isSelected())).start();
         }
		} catch (Exception e) {
         JOptionPane.showMessageDialog(this,e.getMessage(),"FtpGoServer",JOptionPane.ERROR_MESSAGE);
		}
	}
}
