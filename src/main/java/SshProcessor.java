/*
 * Drives an interactive remote shell over SSH with Apache SSHD, feeding it lines through a pipe
 * and reading its replies on a background reader thread. The constructor builds the pipes and the
 * reader. connect authenticates, opens a shell channel and installs a fixed prompt. command then
 * sends lines one at a time and returns what appeared before each prompt. The caller and the
 * OutPipe thread take turns through two monitors and the shared waitingOutput flag, and a Java
 * timer plus a shell-side watchdog bound the whole session.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;

import org.apache.sshd.ClientChannel;
import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.common.util.NoCloseInputStream;
import org.apache.sshd.common.util.NoCloseOutputStream;

public class SshProcessor {

	String host;
	String login;
	String password;
	int port = 22;
    int totalTimeoutTime = 120; // totalTimeout in seconds
    
	SshClient client;

	ClientSession session;
	ClientChannel channel;
	/**
	 * w writes into this pipe, and sshIn, its connected end, becomes the shell channel's stdin in
	 * connect, so text written to w is what the remote shell reads.
	 */
	PipedOutputStream output;
	Writer w;
	PipedInputStream sshIn;
	/**
	 * Receives the channel's stdout once connect attaches a PipedOutputStream to it; reader
	 * decodes it for OutPipe.
	 */
	PipedInputStream pipe;
	PipedInputStream errorPipe;
	BufferedReader reader;
	BufferedReader errorReader;
	OutPipe outPipe;
	Thread outputThread;
	/**
	 * Field initializers run in order, so this timer gets the 120-second totalTimeoutTime above;
	 * setTotalTimeOut replaces it.
	 */
	Thread totalTimeoutTimer = new Thread(new TimeoutThread(this,totalTimeoutTime));
	private class TimeoutThread implements Runnable {
		
		private SshProcessor sshProcessor;
		private long timeOutPeriod=120;
		public TimeoutThread(SshProcessor sshProcessor, long timeOutPeriod){
			this.sshProcessor = sshProcessor;
			this.timeOutPeriod = timeOutPeriod;
		}
		public void run(){
			try {
				// Example: a period of 120 sleeps 140000 ms, 20 seconds past the shell watchdog of
				// the same length. An interrupt from close or setTotalTimeOut ends the thread
				// without forcing a close, and the exception forceClose always throws is caught
				// here.
				Thread.sleep((timeOutPeriod+20)*1000);
				sshProcessor.forceClose("Time out - Total time");
			} catch (InterruptedException e) {
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Only prepares the session: it starts the total timer at once, so the session clock counts
	 * from construction, and wires w to sshIn and pipe to reader; nothing connects until connect.
	 */
	public SshProcessor() throws Throwable {
		totalTimeoutTimer.start();
		
	    
		client = SshClient.setUpDefaultClient();
		client.start();

		output = new PipedOutputStream();
		w = new OutputStreamWriter(output);
		sshIn = new PipedInputStream(output);
		pipe = new PipedInputStream();
		errorPipe = new PipedInputStream();
		reader = new BufferedReader(new InputStreamReader(pipe));
		errorReader = new BufferedReader(new InputStreamReader(errorPipe));
		outPipe = new OutPipe(reader, w, errorReader, totalTimeoutTime);
		outputThread = new Thread(outPipe);
		

	}

	/**
	 * Used to process the SSH session. Once the streams have been created, OutPipe is instantiated blocked until signal by
	 * the command, process the output, send the output back to command and awaits for next input signal.
	 *
	 */
	class OutPipe implements Runnable {

		
		boolean expectPasswordPrompt = false; // when key explicitly in password, for su or sudo
		boolean isCloseDown = false;
		/**
		 * Set when the last reply was the two-character continuation prompt, so outputTrimPrompt
		 * has no prompt to strip.
		 */
		boolean continueInputPrompt = false;
	
		BufferedReader reader;
		BufferedReader errorReader;
		Writer writer;
		String prompt = "$";
		private boolean passwordOK = true;
		
		private int timeout = 20000; // 20 seconds default time out
		
		String timeoutMessage = "*** Session Timeout***";
		final char[] buffer = new char[0x10000];
		/**
		 * Shared with the caller thread: getOutput and setSu replace it with a fresh builder, and
		 * the reader appends to whichever builder the field holds at that moment.
		 */
		StringBuilder output = new StringBuilder();
		/**
		 * While true, the reader hands control back after every chunk instead of waiting for a
		 * prompt; setSu uses this for su's reply.
		 */
		private  boolean returnBuffer = false;
		private int totalTimeout;
		private boolean returnInputPrompt = false;
		OutPipe(BufferedReader reader, Writer writer, BufferedReader errorReader,  int totalTimeout) {
			this.totalTimeout = totalTimeout;
			this.reader = reader;
			this.errorReader = errorReader;
			this.writer = writer;
		}
		
		public void setReturnInputPrompt(boolean returnInputPrompt){this.returnInputPrompt = returnInputPrompt;}
		
		public void setTotalTimeout(int timeout){
			this.totalTimeout=timeout;
		}

		/**
		 * Turns off history and echo, then starts a background watchdog that after totalTimeout
		 * seconds prints timeoutMessage and kills the shell by its saved pid. It exports the
		 * watchdog pid so close can kill it and sets PS1 to the marker the reader waits for. Only
		 * the final awaitOutput waits, so all lines go out in one flush.
		 */
		public void setPrompt(String prompt) throws Exception {
			if (prompt != null)
				this.prompt = prompt;
			try {
				writer.write("shopt -u cmdhist\n");
				writer.write("stty -echo\n");
				writer.write("sessionpid=$$\n");
				writer.write("(sleep "+this.totalTimeout+"; echo \""+timeoutMessage+"\" ; sleep 1 ; kill -9 $sessionpid ;  ) &\n");
			    writer.write("export sessionTimoutpid=$!\n");				
				writer.write("export PS1='" + prompt + "'\n");
				 awaitOutput();
			} catch (IOException e) {
				throw new Exception("Timeout");
			}
		}

		/**
		 * Sends su with expectPasswordPrompt set, so the reader checks the first reply for a
		 * password request. On a bare prompt or a reply with no "password" text, the reader clears
		 * passwordOK and stops. The password then goes out with returnBuffer on, so each chunk
		 * comes back at once.
		 */
		public void setSu(String userid, String password, boolean useSudo) throws Exception {
			try {
				setExpectPassword();
				output = new StringBuilder();
				writer.write((useSudo ? "sudo " : "") + "su - " + userid + "\n");					
				awaitOutput();
				if (!passwordOK) {
					throw new Exception("indeterminate prompt password for su/sudo, reponse: " + output.toString());

				}
				writer.write(password + "\n");
				returnBuffer=true;
				awaitOutput();
				// A line typed while su still authenticates can be lost, so this waits past su's
				// newline until the next prompt shows.
				while (output.toString().endsWith("\n"))
					awaitOutput();
				returnBuffer=false;
				writer.write("export PS1='" + prompt + "'\n");
				awaitOutput();
				// Checked once the prompt is back, as su's failure message comes after its delay.
				if (output.toString().toLowerCase().indexOf("incorrect") > -1 || output.toString().toLowerCase().indexOf("failure") > -1) {
					throw new Exception("invalid password for su ");
				}

			} catch (IOException e) {
				throw new Exception("Timeout");
			}
		}
		

		/**
		 * Must follow a write to w: the fresh builder collects only this reply, and awaitOutput
		 * blocks until the reader sees a prompt.
		 */
		public String getOutput() throws Exception {
			output = new StringBuilder();
			awaitOutput();
			return outputTrimPrompt();
		}

		/**
		 * Example: with prompt "@@@" and output "hi\n@@@", the result is "hi\n". After a "> "
		 * prompt the result is "", or "> \n" when returnInputPrompt is set.
		 */
		String outputTrimPrompt() {
			if (continueInputPrompt)
				return returnInputPrompt ? output + "\n" : "";
			return output.toString().substring(0, output.length() - prompt.length());
		}

		boolean waitingOutput = false;
		synchronized void setExpectPassword() {
			expectPasswordPrompt = true;
		}
		synchronized void unsetExpectPassword() {
			expectPasswordPrompt = false;
		}
		private final Object lockInput = new Object();

		public void signalInput() {
			synchronized (lockInput) {
				waitingOutput = true;
				lockInput.notify();
			}
		}

		/**
		 * Reader side: it first releases the caller through signalOutput, then sleeps until the
		 * next signalInput. An interrupt returns normally. If the wait ends with waitingOutput
		 * still false, no new request came, and the Timeout thrown ends the reader.
		 */
		public void awaitInput() throws Exception {
			synchronized (lockInput) {
				signalOutput();
				try {
					lockInput.wait(timeout);
				} catch (InterruptedException e) {
					return;
				}
				if (!waitingOutput) {
					throw new Exception("Timeout");
				}
			}
		}

		private Object lockOutput = new Object();
		
		private int readLength;
		private boolean isForceDown = false;
		
		public void signalOutput() {
			synchronized (lockOutput) {
				waitingOutput = false;
				lockOutput.notify();
			}
		}

		/**
		 * Caller side: it flushes w, sets waitingOutput, wakes the reader and waits up to timeout.
		 * Only signalOutput clears waitingOutput, so a true value means the reader never answered.
		 * isForceDown is checked first, so a killed session or broken pipe is reported instead.
		 */
		public void awaitOutput() throws Exception {
			synchronized (lockOutput) {
				SshProcessor.this.w.flush();
				signalInput();
				lockOutput.wait(timeout);
                if (isForceDown){                	
                	throw new Exception("Timeout - Total or IO exception");
                }
				if (waitingOutput) {
					
					throw new Exception("Timeout");
				}
			}
		}

		
		/**
		 * Reads only when the error reader already has data, draining it to end of stream into
		 * output, then throws; run catches that and the reader stops.
		 */
		private void checkReadError() throws Exception {
			if (!errorReader.ready())
				return;
			readLength = errorReader.read(buffer, 0, buffer.length); 
			while (readLength >= 0) {
				output.append(buffer, 0, readLength);				
				readLength = errorReader.read(buffer, 0, buffer.length); 
			}
			throw new Exception("Command error");
		}

		/**
		 * After the first request, it reads chunks into output and decides after each whether the
		 * caller's request is done. A trailing prompt, a "> " buffer or a password check hands
		 * control back; anything else keeps reading until read returns -1.
		 */
		public void run() {

			try {
				
				awaitInput();
				checkReadError();
				readLength = reader.read(buffer, 0, buffer.length);
				while (readLength >= 0) {
					output.append(buffer, 0, readLength);
					// The watchdog text can only be at the start as the first output after a fresh
					// builder, which is how the shell-side timeout is detected.
					isForceDown = output.toString().startsWith(timeoutMessage);
					if (isForceDown) {
						Thread.currentThread().interrupt();
					}
					if (isCloseDown || isForceDown) {
						// A 1 ms timeout keeps any later awaitOutput, such as the one in close,
						// from blocking for long.
						timeout = 1;
						signalOutput();
						return;
					}
					
					if (returnBuffer) {
							awaitInput();
					}
					if (expectPasswordPrompt) {
						unsetExpectPassword(); 
						if (output.toString().endsWith(prompt)) { // prompt returned without asking for a password
							passwordOK = false;
							signalOutput();
							return;
						}
						if (output.toString().toLowerCase().indexOf("password") == -1) { //assume unknonwn password prompt
							passwordOK = false;
							signalOutput();
							return;
						}
						
						awaitInput();
					}
					else if (output.toString().endsWith(prompt)) {
						continueInputPrompt= false;
						awaitInput();
					}
					else if (output.length()==2 && output.toString().endsWith("> ")) {
						continueInputPrompt = true;
						awaitInput();
					}
					else if (output.toString().equals("Password:")) {
						writer.write(password + "\n");
						writer.flush();
					} 
					
					readLength = reader.read(buffer, 0, buffer.length); 
				}
			} catch (IOException e) {
				// The flag makes the waiting awaitOutput report the broken stream instead of a
				// plain timeout.
				isForceDown = true;
				timeout = 1;
				// assume channel has been closed upstream
				signalOutput();
			} catch (Exception e) {
				
				
			}
			
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		/**
		 * Kills the watchdog and exits twice, so a shell entered through setSu and the login shell
		 * beneath it both exit. With timeout at 1 ms, awaitOutput only flushes and briefly waits,
		 * and its errors are ignored.
		 */
		public void close() {
			isCloseDown=true;
			try {
				writer.write("kill $sessionTimoutpid\nexit\nkill $sessionTimoutpid\nexit\n");
				timeout = 1;
				awaitOutput();				
			}  catch (Exception e) {
			}
		}
		
	}
	/**
	 * Null arguments keep current values, so a null port stays 22. ret starts as WAIT_AUTH, so the
	 * password branch always runs. A session still waiting for auth means the password was
	 * refused, and CLOSED means the server dropped it. Any failure closes everything and rethrows
	 * only the message.
	 */
	public void connect( String host, Integer port, String login, String password) throws Exception {
		 if (host != null) {
			 this.host = host;
		 }
		 if (port != null) {
			 this.port = port;
		 }
		 if (login != null)
			 this.login = login;
		 if (password != null)
		 this.password = password;
		 ConnectFuture cf = client.connect(this.host, this.port);
		 session = cf.await().getSession();
		 int ret = ClientSession.WAIT_AUTH;
		 try {		
			    if ((ret & ClientSession.WAIT_AUTH) != 0) {
			        session.authPassword(this.login, this.password);    
			        ret = session.waitFor(ClientSession.WAIT_AUTH | ClientSession.CLOSED | ClientSession.AUTHED, 0);
        
			        if ((ret & ClientSession.WAIT_AUTH) != 0)
			        	            	
			        	throw new Exception("invalid password");
			        					            
			       
			       
			    } 
			    if ((ret & ClientSession.CLOSED) != 0) {
			        	throw new Exception("Error during login ");
			    }
			    channel = session.createChannel("shell");
			    channel.setIn(new NoCloseInputStream(sshIn));
			    channel.setOut(new NoCloseOutputStream(new PipedOutputStream(pipe)));
			    // Remote stderr goes to this process's System.err, not into the captured output.
			    channel.setErr(new NoCloseOutputStream(System.err));
				// Started before the channel opens, and waited for until it blocks in awaitInput,
				// so that the reader is already waiting when setPrompt first calls awaitOutput.
				outputThread.start();
				while (outputThread.getState() == Thread.State.NEW || outputThread.getState() == Thread.State.RUNNABLE)
					Thread.sleep(1);
			    channel.open().await();
			    outPipe.setPrompt("@@@");			    
		 } catch (Exception e) {
			    close();
			    throw new Exception(e.getMessage());
		 }
		 
		    
		    
	}
	public void connectSu(String userid, String password, boolean useSudo) throws Exception {
	    try {			   
	    	outPipe.setSu( userid, password,useSudo);	    			    			    	    			   		        	
		} catch (Exception e) {
			try {
			   close();
		    } catch (Throwable e1) {
			   
		    }
		    throw new Exception(e.getMessage());
		}
	}
	/**
	 * Each line waits for its own reply. Example from main: the first three here-document lines
	 * each give "" at "> ", "EOF" gives just the prompt, cat gives "line1\nline2\n" and echo gives
	 * "end test\n". split drops trailing empty lines, and any failure closes the session.
	 */
	public String command(String command) throws Exception {
		String output = "";
		String lines[] = command.split("\n", 0);
		try {
			for (int i = 0; i < lines.length; i++) {
				try {
					w.write(lines[i]+ "\n");
				} catch (IOException e) {
					throw new Exception(e);
				}
				output = output + outPipe.getOutput();
			}

			return output;
		} catch (Exception e) {
			close();
			throw e;
		}
	}
	/**
	 * Run from the timer thread: the interrupt lets a reader waiting in awaitInput return before
	 * close runs, and the exception thrown at the end finishes the timer's run.
	 */
	public void forceClose(String message) throws Exception{
		System.out.println("Forcing close, reason: " + message);
		outputThread.interrupt();
		close();
		throw new Exception("Forced: "+ message);
	}
	/**
	 * Order: the OutPipe shell exit, then the client stop, then local streams, session and
	 * channel. The timer is interrupted last, so a normal close never later triggers forceClose.
	 */
	public void close() throws Exception{			
		// The exit lines must reach the shell while the client is still up.
		if (outPipe != null)outPipe.close();
		try {
			
			if (client != null)
				client.stop();
		} catch (Exception e) {
			
		}
		try {			
			outPipe = null;
			if (reader != null)
			reader.close();
			reader = null;
			
			if (w != null)
			   w.close();
			w = null;
			if (session != null)
				session.close(false);
			if ((channel != null))
				channel.waitFor(ClientChannel.CLOSED, 0);
			if ((channel != null))
			channel.close(false);
			channel = null;
			if (outputThread != null) {				
				outputThread=null;
			}
			
		} catch (Exception e) {
			System.out.println("closing error " + e);
		}
		totalTimeoutTimer.interrupt();	
	}
	/**
	 * Sets the per-handshake wait, not the session limit; for example, 120 gives 120000 ms. It
	 * needs outPipe, so it works only between construction and close.
	 */
	public void setTimeOut(int timeoutTime) {		
		outPipe.timeout = timeoutTime*1000; //seconds to ms.
	}
	/**
	 * Restarts the Java timer, now counting from this call. The shell watchdog picks up the new
	 * value only if setPrompt has not run yet, that is, before connect.
	 */
	public void setTotalTimeOut(int timeoutTime) {
		    totalTimeoutTime = timeoutTime;
			totalTimeoutTimer.interrupt();			
			totalTimeoutTimer = new Thread(new TimeoutThread(this,totalTimeoutTime));
			totalTimeoutTimer.start();				
			outPipe.setTotalTimeout(timeoutTime);
		
	}
	@Override
	protected void finalize() {		
		if (outPipe!= null) outPipe = null;
		if (session != null) session=null;
		if (channel != null) channel= null;
		if (outputThread != null) outputThread=null;
		if (client != null)
				client.stop();		
	}

	/**
	 * Takes host, user and password from the arguments, uses port 22 and a 120-second handshake
	 * timeout, then writes and reads back a here-document in one command call.
	 */
	public static void main(String[] args) throws Exception {
		String host;
		String login;
		String password;
		if (args.length < 3) {
			System.out.println("expect at least three parameter host, user and password ");
			System.exit(-1);
			
		}
		host = args[0];
		login = args[1];
		password = args[2];
			
		try {
			SshProcessor ssh = new SshProcessor();
			ssh.setTimeOut(120);
			ssh.connect(host, null, login, password);
			System.out.println("reponse: "+ ssh.command("cat <<EOF >/tmp/testb\nline1\nline2\nEOF\ncat /tmp/testb\necho end test"));
			
			ssh.close();
		} catch (Throwable e ) {
			e.printStackTrace();
		}

		System.out.println("ssh closed.");
		System.out.println("*** end");
	}
}
