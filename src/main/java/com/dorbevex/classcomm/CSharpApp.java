/*
 * Acts as the counterpart that Bootstrap talks to, for driving a test run. A thread serves
 * ClassCommRemoteClient on port 47463 with a Handler. Another thread launches a batch script with
 * the same flags Bootstrap parses and echoes its output. After two Enter presses it connects to
 * port 47462 and sends every .jpg in c:\ through sendScreen, repeated a given number of times. It
 * then sleeps before closing the transport, stopping the server and ending the echo loop.
 */
package com.dorbevex.classcomm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Scanner;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.jgroups.util.Util;

public class CSharpApp {
	private static TServer server;
	/**
	 * The flag is volatile so that the echo thread sees the change main makes at the end.
	 */
	private static volatile boolean stop;
	
	public static void main(String[] args) throws Exception {
		stop = false;
		// The arguments are positional: seven settings forwarded as text, then args[7] as the
		// repeat count.
		final String my_id = args[0];
		final String class_id = args[1];
		final String is_teacher = args[2];
		final String students_max_credits = args[3];
		final String students_fragment_size = args[4];
		final String teacher_max_credits = args[5];
		final String teacher_fragment_size = args[6];
		int times = Integer.parseInt(args[7]);		
		
		// This server starts first so the launched process finds something listening on 47463 when
		// it connects at startup.
		new Thread(new Runnable() {
			public void run() {
				try {
					server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(47463))
							.protocolFactory(new TCompactProtocol.Factory())
							.processor(new ClassCommRemoteClient.Processor<Handler>(new Handler())));
						System.out.println("Starting the CSharpApp server...");
						server.serve();
				} catch (TTransportException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		new Thread(new Runnable() {
			public void run() {
				Process proc = null;
				Scanner s = null;
				try {
					ProcessBuilder pb = new ProcessBuilder(
							"c:\\start.bat", "-id", my_id,
							"-class", class_id, "-teacher",
							is_teacher, "-credits4s",
							students_max_credits, "-fragment4s",
							students_fragment_size, "-credits4t",
							teacher_max_credits, "-fragment4t",
							teacher_fragment_size);
					// Merging stderr into stdout lets one Scanner read all child output, which is
					// decoded as gbk.
					pb.redirectErrorStream(true);
					proc = pb.start();
					s = new Scanner(proc.getInputStream(), "gbk");

					// The loop only ends once stop is set, and hasNextLine blocks while the child
					// is silent.
					while (true) {
						if (stop)
							break;
						if (s.hasNextLine()) {
							System.out.println(s.nextLine());
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// After the child exits, any remaining buffered lines are drained.
					try {
						if (proc != null)
							proc.waitFor();
						while (s != null && s.hasNextLine()) {
							System.out.println(s.nextLine());
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		
		System.out.println("回车开始上课...");
		// The first Enter gates the connection, so the child has time to open its server on 47462.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		
		TTransport transport = new TSocket("127.0.0.1", 47462);
		transport.open();
		
		ClassCommRemoteService.Stub client = new ClassCommRemoteService.Stub(new TCompactProtocol(transport));
		System.out.println("回车开始操作...");
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		// The filter compares names in lower case, so "A.JPG" also matches.
		File[] files = new File("c:\\").listFiles(new FileFilter() {
			public boolean accept(File f) {
				if(f.getName().toLowerCase().endsWith(".jpg")){
					return true;
				}
				return false;
			}
			
		});
		
		// Total sends equal times times the file count: for example, times=3 with 4 images makes
		// 12 calls.
		for(int t = 1; t <= times; t++) {
			for(int j = 0; j < files.length; j++) {
				
				// Each file is read into memory in 8192-byte chunks, then the whole array is
				// wrapped and sent with a null first argument.
				BufferedInputStream is = new BufferedInputStream(new FileInputStream(files[j]));
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					byte[] buf = new byte[8192];
					int n = is.read(buf);
					while(n != -1) {
						os.write(buf, 0, n);
						n = is.read(buf);
					}
					client.sendScreen(null, ByteBuffer.wrap(os.toByteArray()));
				} finally {
					is.close(); os.close();
				}
				
			}
		}
		
		System.out.println("操作完毕");
		
		// 2000000000 ms is about 23 days, so cleanup normally happens only if the process is left
		// running.
		Util.sleep(2000000000);

        if(transport != null){
        	transport.close();
        	transport = null;
        }
        
        if(server != null) {
        	System.out.println("Stopping the CSharpApp server...");
        	server.stop();
        	server = null;
        }
        // Setting stop last lets the echo thread leave its loop.
        stop  = true;
	}
}
