package com.dorbevex.classcomm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * A class of two members: this JVM is member s1, and member t1 is a Bootstrap process whose desktop
 * app this JVM plays on 47463.
 */
public class MembersTest {

	/** Records each call as [method, arguments...], bytes as ISO-8859-1 text; receiveInClass answers 7. */
	static class Recorder implements InvocationHandler {
		final List<List<Object>> calls = new CopyOnWriteArrayList<List<Object>>();

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			List<Object> call = new ArrayList<Object>(List.of(method.getName()));
			for(Object arg : args){
				call.add(arg instanceof ByteBuffer ? new String(((ByteBuffer)arg).array(), ISO_8859_1) : arg);
			}
			calls.add(call);
			return method.getReturnType() == int.class ? 7 : null;
		}

		<T> T as(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this));
		}

		void await(Object... call) throws InterruptedException {
			List<Object> expected = Arrays.asList(call);
			for(int i = 0; i < 300 && !calls.contains(expected); i++){
				Thread.sleep(100);
			}
			assertTrue(expected + " not among " + calls, calls.contains(expected));
		}
	}

	static Process java(String main, File dir, File log, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.net.preferIPv4Stack=true", "-cp", System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
	}

	/** Connects to the member's ClassCommRemoteService on 47462 once it listens. */
	static ClassCommRemoteService.Stub member() throws Exception {
		for(int i = 0; ; i++){
			try{
				TSocket transport = new TSocket("127.0.0.1", 47462);
				transport.open();
				return new ClassCommRemoteService.Stub(new TCompactProtocol(transport));
			}catch(TTransportException e){
				if(i == 300){
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(ISO_8859_1));
	}

	@Test
	public void twoMembers() throws Exception {
		String classId = "c" + System.nanoTime();
		Recorder s1 = new Recorder(), app = new Recorder();
		ClassComm comm = ClassComm.getInstance("s1", classId, false, s1.as(ClassCommClient.class), "1M", "60K", "1M", "60K");
		TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(47463))
				.protocolFactory(new TCompactProtocol.Factory())
				.processor(new ClassCommRemoteClient.Processor<ClassCommRemoteClient.Iface>(app.as(ClassCommRemoteClient.Iface.class))));
		new Thread(server::serve).start();
		Process t1 = java("com.dorbevex.classcomm.Bootstrap", new File("."), new File("target/t1.log"),
				"-id", "t1", "-class", classId, "-teacher", "true");
		try{
			ClassCommRemoteService.Stub member = member();
			app.await("perceptInClass", List.of("s1", "t1"));
			s1.await("perceptInClass", List.of("s1", "t1"));
			assertEquals("t1", member.getTeacherId());
			assertEquals("t1", comm.getTeacherId());

			assertEquals("{\"s1\":7}", member.sendInClass(List.of("s1"), 3, bytes("note")));
			s1.await("receiveInClass", "t1", 3, "note");

			String screen = "screen".repeat(20000);
			member.sendScreen(List.of("s1"), bytes(screen));
			s1.await("receiveScreen", "t1", screen);

			comm.join("g");
			member.join("g");
			s1.await("perceptInGroup", List.of("s1", "t1"));
			app.await("perceptInGroup", List.of("s1", "t1"));
			member.sendInGroup(List.of("s1"), 4, bytes("group"));
			s1.await("receiveInGroup", "t1", 4, "group");
			member.leave();
			s1.await("perceptInGroup", List.of("s1"));

			member.stop();
			assertTrue(t1.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, t1.exitValue());
		}finally{
			t1.destroyForcibly();
			server.stop();
			comm.stop();
		}
	}
}
