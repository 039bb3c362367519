/*
 * Connects to a local Thrift peer and builds the shared ClassComm instance from command-line
 * settings, then serves calls from that peer. Flags set the ids, the teacher flag and the
 * flow-control credit and fragment sizes. It opens a client transport to port 47463, then passes a
 * stub over that transport to ClassComm.getInstance, so the instance can call back into the peer.
 * A background thread serves ClassCommRemoteService on port 47462 through a proxy around the same
 * instance. The main thread polls classComm.stopped and exits, and the shutdown hook closes the
 * transport and stops the server.
 */
package com.dorbevex.classcomm;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.jgroups.util.Util;

public class Bootstrap {
	public static void main(String[] args) throws Exception {
		String my_id = "";
		String class_id = "";
		boolean is_teacher = false;
		// The size defaults are passed to getInstance as unparsed strings; the help text gives
		// their units as Kb or Mb.
		String students_max_credits = "1M";
		String students_fragment_size = "60K";
		String teacher_max_credits = "1M";
		String teacher_fragment_size = "60K";
		
		// With no arguments it prints usage and returns before opening any socket.
		if(args == null || args.length == 0) { help();return;}
		// Each flag consumes the following argument through ++i, so the loop skips over values.
		// For example "-id a -class c" sets my_id to a and class_id to c. An unknown token prints
		// help and returns before any network setup.
		for(int i = 0;i < args.length;i++){
			if(args[i].equals("-id")){
                my_id = args[++i];
            }else if(args[i].equals("-class")){
            	class_id = args[++i];
            }else if(args[i].equals("-teacher")){
            	// Boolean.valueOf gives true only for "true", ignoring case; any other value gives
            	// false.
            	is_teacher = Boolean.valueOf(args[++i]); // true / false
            }else if(args[i].equals("-credits4s")){
            	students_max_credits = args[++i];
            }else if(args[i].equals("-fragment4s")){
            	students_fragment_size = args[++i];
            }else if(args[i].equals("-credits4t")){
            	teacher_max_credits = args[++i];
            }else if(args[i].equals("-fragment4t")){
            	teacher_fragment_size = args[++i];
            }else {
            	help();
            	return;
            }
		}
		System.out.println("\n-------------------------------------------------------------------" + 
							"\nmy_id=" + my_id + ", " + "class_id=" + class_id 
							+ ", " + "is_teacher=" + is_teacher + ", " + "students_max_credits=" + students_max_credits 
							+ ", " + "students_fragment_size=" + students_fragment_size + ", " + "teacher_max_credits=" + teacher_max_credits 
							+ ", " + "teacher_fragment_size=" + teacher_fragment_size + 
							"\n-------------------------------------------------------------------");
		
		// The transport must be open before getInstance, because the stub handed to ClassComm
		// writes through it.
		final TTransport transport = new TSocket("127.0.0.1", 47463);
		transport.open();
		final ClassComm classComm = ClassComm.getInstance(my_id, class_id, 
				is_teacher, new ClassCommRemoteClient.Stub(new TCompactProtocol(transport)), 
				students_max_credits, students_fragment_size, 
				teacher_max_credits, teacher_fragment_size);
		// The peer must also use TCompactProtocol on this port, or the two sides cannot read each
		// other's calls.
		final TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(47462))
			.protocolFactory(new TCompactProtocol.Factory())
			.processor(new ClassCommRemoteService.Processor<ClassCommRemoteServiceProxy>(new ClassCommRemoteServiceProxy(classComm))));
		// serve() blocks, so it runs on its own thread, leaving main free to register the hook and
		// poll.
		new Thread(new Runnable() {
			public void run() {
                System.out.println("\n-------------------------------------------------------------------" + 
									"\nStarting the ClassComm server..." + 
									"\n-------------------------------------------------------------------");
	            server.serve();
			}
		}).start();

        // The hook also runs on the System.exit below, so the transport is closed and the server
        // stopped on that path too.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run () {
                if(transport != null){
                	transport.close();
                }
                if(server != null) {
                	System.out.println("\n-------------------------------------------------------------------" + 
										"\nStopping the ClassComm server..." + 
										"\n-------------------------------------------------------------------");
                	server.stop();
                }
            }
        }));
        // The flag is checked once a second. System.exit is needed afterwards because the server
        // thread would otherwise keep the JVM running.
        while(!classComm.stopped) {
        	Util.sleep(1000);
        }
        System.exit(0);
		
	}
	
	private static void help() {
		System.out.println("help:" + 
							"\n-id ID ----"          + " " + "my id" + 
							"\n-class CLASS ----"    + " " + "the class" + 
							"\n-teacher true|false ----" + " " + "if he/she is a teacher" + 
							"\n-credits4s max_credits_4_students ----" 
							+ " " + "students max_credits for flow control(Kb|Mb)" + 
							"\n-fragment4s fragment_size_4_students ----" + " " 
							+ "bytes per fragment(Kb|Mb) for students" + 
							"\n-credits4t max_credits_4_teacher ----" 
							+ " " + "teacher max_credits for flow control(Kb|Mb)" + 
							"\n-fragment4t fragment_size_4_teacher ----"+ " " 
							+ "bytes per fragment(Kb|Mb) for teacher" );
		return;
	}
}
