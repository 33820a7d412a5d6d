/*
 * Tests MemoryCheckFilter. Ordinary requests through the server get 200. A filter run in a
 * separate JVM, whose 64 MB heap is filled past the limit, must answer 429 itself without calling
 * the chain. The child prints status, Retry-After, body and chain state on its last line, and the
 * parent compares that line.
 */
package nl.veltetra.cheyenne.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import nl.veltetra.cheyenne.ChyServer;

import org.junit.jupiter.api.Test;

/**
 * The memory guard: requests pass, and past 90 % of the heap it answers 429 itself.
 */
class MemoryCheckFilterTest {

	@Test
	void letsRequestsThrough() throws Exception {
		assertEquals(200, ChyServer.send("GET", "/cheyenne?cddid=any", null, null).statusCode());
	}

	@Test
	void answers429WhenTheHeapIsFull() throws Exception {
		// The child process reuses this JVM's java binary and class path. It has a small fixed
		// heap and the serial collector, so filling the heap takes few allocations and leaves the
		// test JVM's own heap alone.
		Process lJvm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Xmx64m", "-XX:+UseSerialGC",
				"-cp", System.getProperty("java.class.path"), FullHeap.class.getName()).redirectErrorStream(true).start();
		String lOutput = new String(lJvm.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Exit code 0 shows that main ran to the end; the child's output serves as the failure
		// message.
		assertEquals(0, lJvm.waitFor(), lOutput);
		// reduce keeps only the last line, so any earlier output lines are ignored.
		assertEquals("429|3600|Server is under heavy load, please try again later.|chain not reached", lOutput.lines().reduce((a, b) -> b).orElse(""));
	}

	/** Fills its heap past the threshold, then runs the filter and prints what it answered. */
	public static class FullHeap {

		public static void main(String[] args) throws Exception {
			Map<String, Object> lAnswer = new LinkedHashMap<>();
			StringWriter lBody = new StringWriter();
			// The proxy records setStatus and setHeader, hands out a writer into lBody, and
			// returns null for every other method.
			HttpServletResponse lResponse = (HttpServletResponse) Proxy.newProxyInstance(FullHeap.class.getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (pProxy, pMethod, pArgs) -> {
						switch (pMethod.getName()) {
							case "setStatus":
								lAnswer.put("status", pArgs[0]);
								return null;
							case "setHeader":
								lAnswer.put(pArgs[0].toString(), pArgs[1]);
								return null;
							case "getWriter":
								return new PrintWriter(lBody, true);
							default:
								return null;
						}
					});
			// A one-element array so that the lambda can change it; it keeps "chain not reached"
			// unless the filter calls the chain.
			String[] lChain = { "chain not reached" };
			MemoryCheckFilter lFilter = new MemoryCheckFilter();
			List<byte[]> lHeap = new ArrayList<>();
			Runtime lRuntime = Runtime.getRuntime();
			// Allocates 8 KB blocks until used memory passes 90.5 % of the maximum heap. lHeap
			// keeps them reachable, so garbage collection cannot bring the ratio back down.
			while ((double) (lRuntime.totalMemory() - lRuntime.freeMemory()) / lRuntime.maxMemory() < 0.905) {
				lHeap.add(new byte[8 * 1024]);
			}
			// A null request is passed, so the run only succeeds if the filter answers without
			// reading the request.
			lFilter.doFilter(null, lResponse, (pRequest, pResponse) -> lChain[0] = "chain reached");
			System.out.println(lAnswer.get("status") + "|" + lAnswer.get("Retry-After") + "|" + lBody + "|" + lChain[0]);
			// lHeap is cleared only after the print, so the blocks stay reachable while the filter
			// runs.
			lHeap.clear();
		}
	}
}
