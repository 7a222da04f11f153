// Stands in for the host's android.net.LocalSocket (Robolectric's makes no socket): a JDK UNIX-domain
// SocketChannel at <java.io.tmpdir>/<address name>, with read time-outs (SocketTimeoutException) as the
// callers rely on.
package com.garmelor.host.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel ch;
	private Selector rsel, wsel;
	private volatile int timeout;
	private volatile boolean closed;
	private InputStream in;
	private OutputStream out;

	public static Path pathOf(String name) {
		return Paths.get(System.getProperty("java.io.tmpdir"), name);
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		if (closed) {
			throw new SocketException("Socket closed");
		}
		// Any namespace in the address becomes a file named by getName() under java.io.tmpdir,
		// unlike Android, whose default ABSTRACT namespace names no file; a second connect also
		// opens a new channel here, where Android throws "already connected".
		ch = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(endpoint.getName())));
		ch.configureBlocking(false);
		rsel = Selector.open();
		wsel = Selector.open();
		ch.register(rsel, SelectionKey.OP_READ);
		ch.register(wsel, SelectionKey.OP_WRITE);
		in = new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				int n = read(b, 0, 1);
				return n <= 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return doRead(b, off, len);
			}
		};
		out = new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				doWrite(b, off, len);
			}
		};
	}

	private int doRead(byte[] b, int off, int len) throws IOException {
		if (ch == null) {
			throw new IOException("socket not connected");
		}
		if (len == 0) {
			return 0;
		}
		ByteBuffer bb = ByteBuffer.wrap(b, off, len);
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
		synchronized (rsel) {
			try {
				while (true) {
					int n = ch.read(bb);
					if (n != 0) {
						return n;
					}
					long wait = 0;
					if (end > 0) {
						wait = end - System.currentTimeMillis();
						if (wait <= 0) {
							throw new SocketTimeoutException("Read timed out");
						}
					}
					rsel.select(wait);
					rsel.selectedKeys().clear();
					if (closed) {
						throw new SocketException("Socket closed");
					}
					if (Thread.interrupted()) {
						throw new InterruptedIOException();
					}
				}
			} catch (ClosedSelectorException e) {
				throw new SocketException("Socket closed");
			}
		}
	}

	private void doWrite(byte[] b, int off, int len) throws IOException {
		if (ch == null) {
			throw new IOException("socket not connected");
		}
		ByteBuffer bb = ByteBuffer.wrap(b, off, len);
		synchronized (wsel) {
			try {
				while (bb.hasRemaining()) {
					if (ch.write(bb) == 0) {
						wsel.select(1000);
						wsel.selectedKeys().clear();
						if (closed) {
							throw new SocketException("Socket closed");
						}
					}
				}
			} catch (ClosedSelectorException e) {
				throw new SocketException("Socket closed");
			}
		}
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		if (in == null) {
			throw new IOException("socket not created");
		}
		return in;
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (out == null) {
			throw new IOException("socket not created");
		}
		return out;
	}

	@Implementation
	protected void close() throws IOException {
		closed = true;
		if (ch != null) {
			ch.close();
			rsel.close();
			wsel.close();
		}
	}

	@Implementation
	protected boolean isConnected() {
		return ch != null && !closed && ch.isConnected();
	}

	@Implementation
	protected void setSoTimeout(int n) throws IOException {
		timeout = n;
	}

	@Implementation
	protected int getSoTimeout() throws IOException {
		return timeout;
	}

	@Implementation
	protected void setReceiveBufferSize(int size) throws IOException {
		if (ch == null) {
			throw new IOException("socket not created");
		}
		ch.setOption(StandardSocketOptions.SO_RCVBUF, size);
	}

	@Implementation
	protected void setSendBufferSize(int n) throws IOException {
		if (ch == null) {
			throw new IOException("socket not created");
		}
		ch.setOption(StandardSocketOptions.SO_SNDBUF, n);
	}
}
