/*
 * Joins one classroom node to several JGroups clusters whose names derive from classId. They are a
 * control channel for RPC calls, two data channels for screen frames (one per sending role, each
 * with its own flow-control credits and fragment size), a replicated cache that holds the
 * teacher's id, and an optional group channel. getInstance runs init, which parses the size
 * strings, and then start, which builds and connects every channel. The send methods map
 * application ids to cluster members through the "id" entry each ExtendedUUID address carries.
 * Incoming payloads and membership changes reach the single ClassCommClient through synchronized
 * methods, so the client sees one callback at a time.
 */
package com.dorbevex.classcomm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.thrift.TBaseHelper;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.ReplCache;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.stack.ProtocolStack;
import org.jgroups.util.ExtendedUUID;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class ClassComm extends ReceiverAdapter implements ClassCommService, ClassCommClient {

	private String myId;
	private String classId;
	private boolean isTeacher;
	private ClassCommClient client;
	private long maxCredits4Students;
	private int fragmentSize4Students;
	private long maxCredits4Teacher;
	private int fragmentSize4Teacher;
	
	/**
	 * Set false at the start of start and true only after _stop finishes; getInstance reads it to
	 * decide whether channels must be built.
	 */
	public boolean stopped = true;
	
	// for class communication
	private JChannel controlBus;
	private RpcDispatcher classRpcDispatcher;
	
	private JChannel dataBus4Students;
	private MessageDispatcher classMessageDispatcher4Students;

	private JChannel dataBus4Teacher;
	private MessageDispatcher classMessageDispatcher4Teacher;
	
	private ReplCache<String, String> teacherId;
	
	// for group communication
	private JChannel groupBus;
	private MessageDispatcher groupMessageDispatcher;
	
	/**
	 * One shared instance; getInstance reuses it and re-runs init on every call.
	 */
	private static ClassComm comm = null;
	
	/**
	 * init always runs, but start runs only when stopped, so calling this again while running
	 * changes the stored ids and sizes without rebuilding channels; new credit and fragment values
	 * take effect only on the next start.
	 */
	public static ClassComm getInstance(String myId, String classId, boolean isTeacher, ClassCommClient client, String maxCredits4Students, String fragmentSize4Students, String maxCredits4Teacher, String fragmentSize4Teacher) throws Exception {
		if(comm == null){
			comm = new ClassComm();
		}
		comm.init(myId, classId, isTeacher, client, maxCredits4Students, fragmentSize4Students, maxCredits4Teacher, fragmentSize4Teacher);
		if(comm.stopped){
			comm.start();
		}
		return comm;
	}
	
	private ClassComm(){	}

	private void init(String myId, String classId, boolean isTeacher, ClassCommClient client, String maxCredits4Students, String fragmentSize4Students, String maxCredits4Teacher, String fragmentSize4Teacher) throws Exception{
		// Set before any JChannel is created so the UDP stacks bind IPv4 sockets.
		System.setProperty("java.net.preferIPv4Stack" , "true");
		this.myId = myId;
		this.classId = classId;
		this.isTeacher = isTeacher;
		this.client = client;
		// The suffix check is case-insensitive, while the digits come from the original string:
		// "64k" gives 64 * 1000 = 64000 and "2M" gives 2 * 1000 * 1000 = 2000000. A value without
		// a suffix is parsed as is, and any other text throws NumberFormatException before start
		// runs.
		String up = maxCredits4Students.toUpperCase();
		if(up.endsWith("K")){
			this.maxCredits4Students = Long.parseLong(maxCredits4Students.substring(0, maxCredits4Students.length() - 1)) * 1000;
		}else if(up.endsWith("M")){
			this.maxCredits4Students = Long.parseLong(maxCredits4Students.substring(0, maxCredits4Students.length() - 1)) * 1000 * 1000;
		}else{
			this.maxCredits4Students = Long.parseLong(maxCredits4Students);
		}
		up = fragmentSize4Students.toUpperCase();
		if(up.endsWith("K")){
			this.fragmentSize4Students = Integer.parseInt(fragmentSize4Students.substring(0, fragmentSize4Students.length() - 1)) * 1000;
		}else if(up.endsWith("M")){
			this.fragmentSize4Students = Integer.parseInt(fragmentSize4Students.substring(0, fragmentSize4Students.length() - 1)) * 1000 * 1000;
		}else{
			this.fragmentSize4Students = Integer.parseInt(fragmentSize4Students);
		}
		up = maxCredits4Teacher.toUpperCase();
		if(up.endsWith("K")){
			this.maxCredits4Teacher = Long.parseLong(maxCredits4Teacher.substring(0, maxCredits4Teacher.length() - 1)) * 1000;
		}else if(up.endsWith("M")){
			this.maxCredits4Teacher = Long.parseLong(maxCredits4Teacher.substring(0, maxCredits4Teacher.length() - 1)) * 1000 * 1000;
		}else{
			this.maxCredits4Teacher = Long.parseLong(maxCredits4Teacher);
		}
		up = fragmentSize4Teacher.toUpperCase();
		if(up.endsWith("K")){
			this.fragmentSize4Teacher = Integer.parseInt(fragmentSize4Teacher.substring(0, fragmentSize4Teacher.length() - 1)) * 1000;
		}else if(up.endsWith("M")){
			this.fragmentSize4Teacher = Integer.parseInt(fragmentSize4Teacher.substring(0, fragmentSize4Teacher.length() - 1)) * 1000 * 1000;
		}else{
			this.fragmentSize4Teacher = Integer.parseInt(fragmentSize4Teacher);
		}
		
	}
	
	/**
	 * stopped is cleared first so that a failing _start can call stop to close whatever channels
	 * were already opened and reset the flag before the exception is rethrown.
	 */
	private void start() throws Exception{
		stopped = false;
		try{
			_start();
		}catch(Exception e){
			stop();
			throw e;
		}
	}
	
	private void _start() throws Exception{
		controlBus = new JChannel("udp.xml");
		controlBus.setName(myId);
		controlBus.setDiscardOwnMessages(true);
		// Every channel address is a random ExtendedUUID tagged with myId under "id". The casts in
		// the send, receive and view code assume that every member's address was built this way.
		controlBus.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});
		// This object is the RPC target, so remote calls find receiveInClass(String, int, byte[])
		// by its name and parameter types.
		classRpcDispatcher = new RpcDispatcher(controlBus, this);
		classRpcDispatcher.setMembershipListener(this);
		controlBus.connect(classId + "-ctl");

		// A single handler serves both data channels. Each message is handed to a new thread and
		// the handler returns null at once, so the JGroups delivery thread never waits on the
		// client.
		RequestHandler handler = new RequestHandler(){
			@Override
			public Object handle(final Message msg) throws Exception {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							receiveScreen(new String(((ExtendedUUID)msg.getSrc()).get("id"), "utf-8"), ByteBuffer.wrap(msg.getBuffer()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}).start();
				return null;
			}
		};
		dataBus4Students = new JChannel("udp.xml");
		ProtocolStack ps = dataBus4Students.getProtocolStack();
		// The credit and fragment settings must be applied before connect, while the stack is
		// still unconnected.
		ps.findProtocol("UFC").setValue("max_credits", maxCredits4Students);
		ps.findProtocol("MFC").setValue("max_credits", maxCredits4Students);
		ps.findProtocol("FRAG2").setValue("frag_size", fragmentSize4Students);
		dataBus4Students.setName(myId);
		dataBus4Students.setDiscardOwnMessages(true);
		dataBus4Students.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});
		classMessageDispatcher4Students = new MessageDispatcher(dataBus4Students, handler);
		dataBus4Students.connect(classId + "-dat4s");

		dataBus4Teacher = new JChannel("udp.xml");
		ps = dataBus4Teacher.getProtocolStack();
		ps.findProtocol("UFC").setValue("max_credits", maxCredits4Teacher);
		ps.findProtocol("MFC").setValue("max_credits", maxCredits4Teacher);
		ps.findProtocol("FRAG2").setValue("frag_size", fragmentSize4Teacher);
		dataBus4Teacher.setName(myId);
		dataBus4Teacher.setDiscardOwnMessages(true);
		dataBus4Teacher.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});
		classMessageDispatcher4Teacher = new MessageDispatcher(dataBus4Teacher, handler);
		dataBus4Teacher.connect(classId + "-dat4t");

		// The teacher writes its id under key "t" with replication count -1 and timeout 0, which
		// in ReplCache means every node holds it and it never expires.
		teacherId = new ReplCache<String, String>("udp.xml", classId + "-tid");
		teacherId.start();
		if(isTeacher){
			teacherId.put("t", myId, (short)-1, 0);
		}
	}
	
	@Override
	public String sendInClass(List<String> friendIds, int what, ByteBuffer content) throws Exception {
		// Returns an empty object when not started or already stopped.
		if(controlBus==null || controlBus.isClosed() || classRpcDispatcher == null){
			return "{}";
		}
			
		Collection<Address> dests = null;
		List<Address> addresses = controlBus.getView().getMembers();
		if(friendIds != null){
			dests = new ArrayList<Address>();
			for(Address address:addresses){
				String id = new String(((ExtendedUUID)address).get("id"), "utf-8");
				for(String friendId:friendIds){
					if(id.equals(friendId)){
						dests.add(address);
						break;
					}
				}
			}
		}
		// The sender is added to the targets so that a target list covering every other member
		// shrinks to null, which means a multicast to the whole view. With a view of A (self), B,
		// C and D, friendIds [B, C, D] becomes four entries and is sent to all, while [B, C]
		// becomes three entries and loses self again, giving an anycast to B and C only. A null
		// friendIds also sends to all.
		if(dests != null && dests.contains(controlBus.getAddress()) == false){
			dests.add(controlBus.getAddress());
		}
		if(dests != null && dests.size() == addresses.size()){
			dests = null;//全部接收人
		}
		if(dests != null && dests.size() < addresses.size()){
			dests.remove(controlBus.getAddress());
		}
		// Waits up to 10 seconds for every target's reply.
		RequestOptions opts = new RequestOptions(ResponseMode.GET_ALL, 10000, false);
		if(dests != null){
			opts.setAnycasting(true);
		}
		// The content travels as byte[] because the receiving end dispatches to the byte[]
		// overload.
		RspList<Integer> result = classRpcDispatcher.callRemoteMethods(dests, "receiveInClass", new Object[]{myId, what, TBaseHelper.byteBufferToByteArray(content)}, new Class[]{String.class, int.class, byte[].class}, opts);
		String resp = "";
		// Builds a JSON-like object of sender id to returned int, using 0 for members that did not
		// reply, for example {"B":1,"C":0}. The trailing comma is then cut, and with no responses
		// the result stays "{}".
		for(Rsp<Integer> rsp:result.values()){
			resp += "\"" + new String(((ExtendedUUID)rsp.getSender()).get("id"), "utf-8") + "\":" + (rsp.wasReceived()?rsp.getValue(): 0) + ",";
		}
		if(resp.length() > 0){
			resp = resp.substring(0, resp.length() - 1);
		}
		return "{" + resp + "}";
	}
	
	/**
	 * RPC entry point: wraps the bytes and forwards them to the synchronized ByteBuffer overload.
	 */
	public int receiveInClass(String fromId, int what, byte[] content) throws Exception {
		return this.receiveInClass(fromId, what, ByteBuffer.wrap(content));
	}
	
	@Override
	public synchronized int receiveInClass(String fromId, int what, ByteBuffer content) throws Exception {
		return client.receiveInClass(fromId, what, content);
	}

	@Override
	public void sendScreen(List<String> friendIds, ByteBuffer screen) throws Exception {
		try {
			// Each send is delayed by 50 ms, and an interrupt only ends the wait early.
			Thread.sleep(50);
		} catch (InterruptedException e1) {}
		JChannel dataBus; 
		MessageDispatcher classMessageDispatcher;
		// A teacher sends on the teacher data channel and students send on the students channel.
		// Every node listens on both, so each role's frames use that channel's credit and fragment
		// settings.
		if(isTeacher){
			dataBus = dataBus4Teacher;
			classMessageDispatcher = classMessageDispatcher4Teacher;
		}else{
			dataBus = dataBus4Students;
			classMessageDispatcher = classMessageDispatcher4Students;
		}
		if(dataBus==null || dataBus.isClosed() || classMessageDispatcher == null){
			return;
		}			
		Collection<Address> dests = null;
		List<Address> addresses = dataBus.getView().getMembers();
		if(friendIds != null){
			dests = new ArrayList<Address>();
			for(Address address:addresses){
				String id = new String(((ExtendedUUID)address).get("id"), "utf-8");
				for(String friendId:friendIds){
					if(id.equals(friendId)){
						dests.add(address);
						break;
					}
				}
			}
		}
		if(dests != null && dests.contains(dataBus.getAddress()) == false){
			dests.add(dataBus.getAddress());
		}
		if(dests != null && dests.size() == addresses.size()){
			dests = null;//全部接收人
		}
		if(dests != null && dests.size() < addresses.size()){
			dests.remove(dataBus.getAddress());
		}
		// Fire-and-forget: GET_NONE means no reply is awaited.
		RequestOptions opts = new RequestOptions(ResponseMode.GET_NONE, 5000, false);
		if(dests != null){
			opts.setAnycasting(true);
		}
		// The message is built on the buffer's backing array from position to limit without moving
		// the position. The buffer must expose an array, since ByteBuffer.array() throws for
		// buffers that have none.
		classMessageDispatcher.castMessage(dests, new Message(null, screen.array(), screen.arrayOffset() + screen.position(), screen.remaining()), opts);
	}

	@Override
	public synchronized void receiveScreen(String fromId, ByteBuffer screen) throws Exception {
		client.receiveScreen(fromId, screen);
	}
	
	@Override
	public String getTeacherId(){
		// Returns "" before start or after stop, when the cache handle is null.
		if(teacherId != null){
			return teacherId.get("t");
		}
		return "";
	}
	
	@Override
	public void join(String groupId) throws Exception {
		// Only one group channel exists at a time; joining first closes the current one.
		leave();
		
		groupBus = new JChannel("udp.xml");
		groupBus.setName(myId);
		// Unlike the class channels, this channel delivers a sender's own messages back to it.
		groupBus.setDiscardOwnMessages(false);
		groupBus.addAddressGenerator(new AddressGenerator() {
			@Override
			public Address generateAddress() {
				ExtendedUUID address = ExtendedUUID.randomUUID();
				try {
					address.put("id", myId.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return address;
			}
		});
		groupMessageDispatcher = new MessageDispatcher(groupBus, new RequestHandler() {
			@Override
			public Object handle(final Message msg) throws Exception {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Dialog d = readDialog(msg);
							receiveInGroup(new String(((ExtendedUUID)msg.getSrc()).get("id"), "utf-8"), d.what, ByteBuffer.wrap(d.content));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}).start();
				return null;
			}
		});
		groupMessageDispatcher.setMembershipListener(this);
		groupBus.connect(classId + "-" + groupId);
	}

	/**
	 * Turns a group message back into a Dialog. If the bytes at offset+1 and offset+2 do not match
	 * the two values checked, or the buffer is shorter than 3 bytes, JGroups' own getObject is
	 * used. Otherwise the buffer is read from offset+1 by an ObjectInputStream that resolves only
	 * Dialog and byte[]; any other class or any proxy raises InvalidClassException.
	 */
	private static Dialog readDialog(Message msg) throws IOException, ClassNotFoundException {
		byte[] buf = msg.getRawBuffer();
		int offset = msg.getOffset();
		int length = msg.getLength();
		if(buf == null || length < 3 || (buf[offset + 1] & 0xff) != 0xAC || (buf[offset + 2] & 0xff) != 0xED){
			return (Dialog)msg.getObject();
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf, offset + 1, length - 1)){
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if(name.equals(Dialog.class.getName()) || name.equals(byte[].class.getName())){
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(name, "unexpected class in group message");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class in group message");
			}
		};
		try{
			return (Dialog)in.readObject();
		}finally{
			// Closes the stream whether or not the read succeeded.
			in.close();
		}
	}

	@Override
	public void sendInGroup(List<String> friendIds, int what, ByteBuffer content) throws Exception {
		if(groupBus==null || groupBus.isClosed() || groupMessageDispatcher == null){
			return;
		}
		Collection<Address> dests = null;
		List<Address> addresses = groupBus.getView().getMembers();
		if(friendIds != null){
			dests = new ArrayList<Address>();
			for(Address address:addresses){
				String id = new String(((ExtendedUUID)address).get("id"), "utf-8");
				for(String friendId:friendIds){
					if(id.equals(friendId)){
						dests.add(address);
						break;
					}
				}
			}
		}
		// The sender is added but, unlike the class sends, never removed again. Because own
		// messages are kept on this channel, an anycast to [B] also delivers to the sender.
		if(dests != null && dests.contains(groupBus.getAddress()) == false){
			dests.add(groupBus.getAddress());
		}
		if(dests != null && dests.size() == addresses.size()){
			dests = null;//全部接收人
		}
		// The payload is wrapped in a serialized Dialog that carries the int code and a copy of
		// the bytes.
		Message msg = new Message(null);
		msg.setObject(new Dialog(what, TBaseHelper.byteBufferToByteArray(content)));
		RequestOptions opts = new RequestOptions(ResponseMode.GET_NONE, 5000, false);
		if(dests != null){
			opts.setAnycasting(true);
		}
		groupMessageDispatcher.castMessage(dests, msg, opts);
	}

	@Override
	public synchronized void receiveInGroup(String fromId, int what, ByteBuffer content) throws Exception {
		client.receiveInGroup(fromId, what, content);
	}

	@Override
	public void leave() {
		// The dispatcher is stopped before its channel is closed. Close errors are ignored and the
		// fields are nulled, so sendInGroup returns early and a later join starts clean.
		if(groupMessageDispatcher != null){
			groupMessageDispatcher.stop();
			groupMessageDispatcher = null;
		}

		if(groupBus != null){
			try{
				groupBus.close();
			}catch(Exception e){
				
			}finally{
				groupBus = null;
			}
		}
	}

	@Override
	public void viewAccepted(View view) {
		// A MergeView from either the control or the group channel is reported as class
		// membership, as the distinct ids across all subgroups in first-seen order: subgroups [A,
		// B] and [B, C] give [A, B, C].
		if(view instanceof MergeView){//分裂再融合
			MergeView mview = (MergeView)view;
			List<View> subviews = mview.getSubgroups();
			List<String> list = new ArrayList<String>();
			for(View v:subviews){
				try {
					List<String> ids = listize(v);
					for(String id:ids){
						if(list.contains(id) == false){
							list.add(id);
						}
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			try {
				perceptInClass(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(view == getClassView()){
			try {
				perceptInClass(listize(view));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(view == getGroupView()){
			try {
				perceptInGroup(listize(view));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private List<String> listize(View view) throws UnsupportedEncodingException{
		List<Address> addresses = view.getMembers();
		List<String> list = new ArrayList<String>();
		for(Address address:addresses){
			list.add(new String(((ExtendedUUID)address).get("id"), "utf-8"));
		}
		return list;
	}
	
	/**
	 * Returns null when not connected, so viewAccepted skips this branch.
	 */
	private View getClassView(){
		if(controlBus!=null && controlBus.isConnected()){
			return controlBus.getView();
		}
		return null;
	}
	
	private View getGroupView(){
		if(groupBus!=null && groupBus.isConnected()){
			return groupBus.getView();
		}
		return null;
	}

	@Override
	public synchronized void perceptInClass(List<String> view) throws Exception {
		client.perceptInClass(view);
	}

	@Override
	public synchronized void perceptInGroup(List<String> view) throws Exception {
		client.perceptInGroup(view);
	}

	@Override
	public void stop(){
		_stop();
		stopped = true;
	}
	
	/**
	 * Each resource is released in turn, dispatchers before their channels, and every field is set
	 * to null so the send methods return early. Close failures are swallowed so that the remaining
	 * resources are still released. leave also drops any group channel.
	 */
	private void _stop() {
		if(teacherId != null){
			teacherId.stop();
			teacherId = null;
		}
		if(classRpcDispatcher != null){
			classRpcDispatcher.stop();
			classRpcDispatcher = null;
		}
		if(controlBus != null){
			try{
				controlBus.close();
			}catch(Exception e){
			}finally{
				controlBus = null;
			}
		}
		if(classMessageDispatcher4Students != null){
			classMessageDispatcher4Students.stop();
			classMessageDispatcher4Students = null;
		}
		if(dataBus4Students != null){
			try{
				dataBus4Students.close();
			}catch(Exception e){
			}finally{
				dataBus4Students = null;
			}
		}
		if(classMessageDispatcher4Teacher != null){
			classMessageDispatcher4Teacher.stop();
			classMessageDispatcher4Teacher = null;
		}
		if(dataBus4Teacher != null){
			try{
				dataBus4Teacher.close();
			}catch(Exception e){
			}finally{
				dataBus4Teacher = null;
			}
		}
		leave();
	}

}
