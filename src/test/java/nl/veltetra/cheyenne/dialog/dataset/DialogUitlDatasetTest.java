/*
 * Tests the operations of DialogUitlDataset both directly and through the running engine. run
 * looks an operation up by name and gives it a Dialog whose Context wraps a Mockito request. It
 * then sets the operation's parameters from name/value pairs and returns its fields as a map from
 * field name to values. The mocked request answers only parameter names and values, the
 * X-FORWARDED-FOR header and a fixed remote address. The last tests compare the engine's generic
 * dialog answer over HTTP, and the dataset's documentation, against what they should be.
 */
package nl.veltetra.cheyenne.dialog.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;
import nl.veltetra.cheyenne.ChyServer;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.servlet.Context;
import nl.veltetra.xam.engine.DialogOperation;
import nl.veltetra.xam.engine.Operation;

import org.junit.jupiter.api.Test;

/**
 * Drives the dataset's operations as the engine does: by name, with a dialog holding the request.
 */
class DialogUitlDatasetTest {

	/**
	 * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
	 * dataset.
	 */
	private final DialogUitlDataset iDataset = new DialogUitlDataset();

	private static HttpServletRequest request(Map<String, String[]> pParameters, String pForwardedFor) {
		HttpServletRequest lRequest = mock(HttpServletRequest.class);
		// thenAnswer builds a fresh enumeration on every call, so the names can be read more than
		// once, and the map's insertion order becomes the parameter order.
		when(lRequest.getParameterNames()).thenAnswer(i -> Collections.enumeration(pParameters.keySet()));
		pParameters.forEach((k, v) -> when(lRequest.getParameterValues(k)).thenReturn(v));
		when(lRequest.getHeader("X-FORWARDED-FOR")).thenReturn(pForwardedFor);
		// The first JSON test expects this fixed address as remote_ip when no forwarded header is
		// set.
		when(lRequest.getRemoteAddr()).thenReturn("127.0.0.9");
		return lRequest;
	}

	private Map<String, List<Object>> run(String pOperation, HttpServletRequest pRequest, String... pParameters) throws Exception {
		Operation lOperation = iDataset.getOperation(pOperation);
		((DialogOperation) lOperation).setDialog(new Dialog(new Context(pRequest, null)));
		// pParameters alternates names and values and must have an even length; with an odd
		// length, pParameters[i + 1] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pParameters.length; i += 2) {
			lOperation.setParameter(pParameters[i], (Object) pParameters[i + 1]);
		}
		return lOperation.executeAsValueMap();
	}

	private static Map<String, String[]> parameters(String... pNamesAndValues) {
		Map<String, String[]> lParameters = new LinkedHashMap<>();
		for (int i = 0; i < pNamesAndValues.length; i += 2) {
			// A comma separates several values of one parameter, so "x y,z" becomes the two values
			// "x y" and "z"; the same holds for pNamesAndValues, which must also have an even
			// length.
			lParameters.put(pNamesAndValues[i], pNamesAndValues[i + 1].split(","));
		}
		return lParameters;
	}

	@Test
	void requestStringLeavesOutIgnoredParametersAndPrefixesTheId() throws Exception {
		HttpServletRequest lRequest = request(parameters("a", "1", "b", "x y,z", "contenttype", "text/xml", "skip", "s"), null);

		// With id r the field is named r_query. ignoreOne drops parameter skip, and contenttype is
		// left out as well although it is not named. The result is a=1&b=x+y&b=z, with the space
		// form-encoded as +.
		Map<String, List<Object>> lResult = run("RequestString", lRequest, "id", "r", "ignoreOne", "skip");

		assertEquals(List.of("a=1&b=x+y&b=z"), lResult.get("r_query"));
	}

	@Test
	void requestStringReadsTheBase64CtxInsteadOfTheRequest() throws Exception {
		// The ctx value is Base64 of a JSON object that maps each name to its list of values.
		String lCtx = Base64.getEncoder().encodeToString("{\"p\":[\"1\",\"2\"],\"q\":[\"a&b\"]}".getBytes(StandardCharsets.UTF_8));

		// Text after the colon is appended, yet only p and q come back and the request's own a=1
		// does not, so only the Base64 part before the colon is read. Without an id the field is
		// named plain query.
		Map<String, List<Object>> lResult = run("RequestString", request(parameters("a", "1"), null), "ctx", lCtx + ":extra", "ignore", "x");

		// Each value is URL-encoded and gives its own pair: a&b becomes a%26b, and p's two values
		// give p=1&p=2.
		assertEquals(List.of("p=1&p=2&q=a%26b"), lResult.get("query"));
	}

	@Test
	void requestParamsJsonFiltersFlattensAndAddsTheRemoteAddress() throws Exception {
		Map<String, String[]> lParameters = parameters("a", "1", "b", "1,2", "token", "t", "c", "3");

		// token is left out even with no blacklist, and single values are flattened: a becomes the
		// string "1" while b stays a two-element array.
		JSONObject lJson = JSONObject.fromObject(run("RequestParamsJson", request(lParameters, null), "id", "j").get("j_json").get(0));
		assertEquals("1", lJson.get("a"));
		assertEquals(List.of("1", "2"), lJson.getJSONArray("b"));
		assertNull(lJson.opt("token"));
		assertEquals("127.0.0.9", lJson.get("remote_ip"));

		// Whitelist entries are trimmed and the empty one is skipped. token is whitelisted yet
		// still absent, b is whitelisted but the blacklist removes it, and c is not whitelisted.
		// With flattenSingleValue false, a stays a one-element array, and remote_ip comes from
		// X-FORWARDED-FOR.
		lJson = JSONObject.fromObject(run("RequestParamsJson", request(lParameters, "10.1.1.1"), "whitelist", "a, token,,b", "blacklist", "b",
				"flattenSingleValue", "false").get("json").get(0));
		assertEquals(List.of("1"), lJson.getJSONArray("a"));
		assertNull(lJson.opt("b"));
		assertNull(lJson.opt("token"));
		assertNull(lJson.opt("c"));
		assertEquals("10.1.1.1", lJson.get("remote_ip"));
	}

	@Test
	void everyListedOperationResolves() throws Exception {
		// Each listed name must resolve and must report that name as its description; an unknown
		// name gives null, not an exception.
		for (String lName : iDataset.listOperations()) {
			assertNotNull(iDataset.getOperation(lName), lName);
			assertEquals(lName, iDataset.getOperation(lName).getDescription());
		}
		assertNull(iDataset.getOperation("Unknown"));
	}

	@Test
	void engineDialogAnswersTheParametersAndTheFieldsOfTheOperations() throws Exception {
		// No user is passed, and cddid any.dialog matches no named case, so the engine answers
		// generically: each parameter, then the fields of the dataset's operations.
		String lAnswer = ChyServer.send("GET", "/cheyenne?cddid=any.dialog&a=1&b=2", null, null).body();

		assertTrue(lAnswer.contains("<a>1</a><b>2</b><query>cddid=any.dialog&amp;a=1&amp;b=2</query>"), lAnswer);
		assertTrue(lAnswer.contains("<json>{\"cddid\":\"any.dialog\",\"a\":\"1\",\"b\":\"2\",\"remote_ip\":\"127.0.0.1\"}</json>"), lAnswer);
	}

	@Test
	void documentationIsTheShippedText() throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		String lShipped = new String(Files.readAllBytes(Paths.get("src/main/resources/finfact/documentation.md")), StandardCharsets.UTF_8);

		assertEquals(lShipped, iDataset.getDocumentation());
	}
}
