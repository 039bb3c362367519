/*
 * Tests how failures cross the Thrift boundary in both services. A ClassCommRemoteServiceProxy
 * over a ClassCommService whose every method throws is served on a blocking server, and the caller
 * must see an INTERNAL_ERROR application exception. Both AsyncProcessors are then served on
 * nonblocking servers, each over an AsyncIface proxy that completes one named method and fails all
 * others through the callback, so one call returns its value and one fails with the error's
 * message.
 */
package com.dorbevex.classcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

public class RemoteErrorsTest {

	@Test
	public void proxyHandsServiceFailureToCaller() throws Exception {
		// Every method throws, so any call through the proxy exercises the failure path.
		ClassCommService failing = (ClassCommService)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{ClassCommService.class}, (proxy, method, args) -> {
					throw new Exception("no class");
				});
		// Port 0 takes any free port; the actual port is read back when connecting.
		TServerSocket socket = new TServerSocket(0);
		TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
				.protocolFactory(new TCompactProtocol.Factory())
				.processor(new ClassCommRemoteService.Processor<ClassCommRemoteServiceProxy>(new ClassCommRemoteServiceProxy(failing))));
		new Thread(server::serve).start();
		try{
			TSocket transport = new TSocket("127.0.0.1", socket.getServerSocket().getLocalPort());
			transport.open();
			ClassCommRemoteService.Stub stub = new ClassCommRemoteService.Stub(new TCompactProtocol(transport));
			// The service's exception reaches the caller as a TApplicationException of type
			// INTERNAL_ERROR.
			assertEquals(TApplicationException.INTERNAL_ERROR, assertThrows(TApplicationException.class, stub::getTeacherId).getType());
		}finally{
			server.stop();
		}
	}

	/** Both AsyncProcessors on a nonblocking server: one call answered, one failed through onError. */
	@Test
	public void asyncProcessorsAnswerAndFail() throws Exception {
		// Kept in an array so the finally block can stop whichever servers had started before a
		// failure.
		TNonblockingServer[] servers = new TNonblockingServer[2];
		try{
			ClassCommRemoteService.Stub service = new ClassCommRemoteService.Stub(serve(servers, 0,
					new ClassCommRemoteService.AsyncProcessor<>(answering(ClassCommRemoteService.AsyncIface.class, "sendInClass", "{}"))));
			assertEquals("{}", service.sendInClass(List.of("s1"), 1, ByteBuffer.wrap(new byte[]{1})));
			// The message of the exception passed to onError arrives as the client's
			// TApplicationException message.
			assertEquals("no getTeacherId", assertThrows(TApplicationException.class, service::getTeacherId).getMessage());

			ClassCommRemoteClient.Stub client = new ClassCommRemoteClient.Stub(serve(servers, 1,
					new ClassCommRemoteClient.AsyncProcessor<>(answering(ClassCommRemoteClient.AsyncIface.class, "receiveInClass", 7))));
			// The 7 given to onComplete comes back as receiveInClass's return value.
			assertEquals(7, client.receiveInClass("t1", 1, ByteBuffer.wrap(new byte[]{1})));
			assertEquals("no receiveScreen", assertThrows(TApplicationException.class,
					() -> client.receiveScreen("t1", ByteBuffer.wrap(new byte[]{1}))).getMessage());
		}finally{
			for(TNonblockingServer server : servers){
				if(server != null){
					server.stop();
				}
			}
		}
	}

	/** An AsyncIface that completes the named method with answer and fails every other. */
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, String answered, Object answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
			// In a Thrift AsyncIface the callback is always the last parameter.
			AsyncMethodCallback<Object> callback = (AsyncMethodCallback<Object>)args[args.length - 1];
			if(method.getName().equals(answered)){
				callback.onComplete(answer);
			}else{
				callback.onError(new Exception("no " + method.getName()));
			}
			// AsyncIface methods return void; the outcome travels only through the callback.
			return null;
		}));
	}

	private static TProtocol serve(TNonblockingServer[] servers, int i, TProcessor processor) throws Exception {
		TNonblockingServerSocket socket = new TNonblockingServerSocket(0);
		// A nonblocking server reads framed messages, so the client side below wraps its socket in
		// TFramedTransport.
		servers[i] = new TNonblockingServer(new TNonblockingServer.Args(socket)
				.protocolFactory(new TCompactProtocol.Factory()).processor(processor));
		new Thread(servers[i]::serve).start();
		TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", socket.getPort()));
		transport.open();
		return new TCompactProtocol(transport);
	}
}
