package com.solbenix.myaero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solbenix.myaero.obj.Charge;
import com.solbenix.myaero.obj.History;
import com.solbenix.myaero.obj.Track;
import com.solbenix.myaero.obj.User;
import com.solbenix.myaero.obj.Utilities;
import com.solbenix.myaero.obj.XMLParser;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.w3c.dom.Document;

public class UtilitiesTest extends AppHost {

	@Test
	public void utilitiesCalls() {
		assertTrue(Utilities.isOnline());
		assertTrue(Utilities.isReachable());
		// The expected value is the lowercase 32-digit hex form of the digest, the same form the
		// credential checks below send as the password.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", Utilities.md5("secret"));
		Locale locale = Locale.getDefault();
		try {
			// A Spanish locale gives "es" and 0, while French gives "en" and 1, the fallback for
			// this locale.
			Locale.setDefault(new Locale("es", "GT"));
			assertEquals("es", Utilities.getLangString());
			assertEquals(0, (int) Utilities.getLangInteger());
			Locale.setDefault(Locale.FRANCE);
			assertEquals("en", Utilities.getLangString());
			assertEquals(1, (int) Utilities.getLangInteger());
		} finally {
			Locale.setDefault(locale);
		}
		// Clearing the active network makes isOnline false. This runs last so the earlier checks
		// see a connected device.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Utilities.isOnline());
	}

	@Test
	public void validateCredentialsReadsTheAccountOrRefuses() throws Exception {
		service();
		// The password goes as its MD5. Language and currency come back with the account, and the
		// same number under gateway MIA is refused.
		User user = Utilities.validateCredentials("GUA", "123456", Utilities.md5("secret"));
		assertTrue(user.IsValid);
		assertEquals("Spanish", user.Language);
		assertEquals("Q", user.CurrencySymbol);
		assertEquals("GTQ", user.CurrencyISO);
		assertEquals("Ana Lopez", user.FullName);
		assertFalse(Utilities.validateCredentials("MIA", "123456", Utilities.md5("secret")).IsValid);
	}

	@Test
	public void xmlParserListsErrorCodesAndMessagesInOneOrder() {
		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement("<r><Error><ErrorCode>0009</ErrorCode><ErrorMessage>Invalid token</ErrorMessage>"
				+ "</Error><Error><ErrorCode>0004</ErrorCode><ErrorMessage>Package not found</ErrorMessage></Error></r>");
		// The boolean picks codes (true) or messages (false). Both come back in document order, so
		// index i of one list belongs with index i of the other.
		assertEquals(Arrays.asList("0009", "0004"), parser.extractErrors(doc, true));
		assertEquals(Arrays.asList("Invalid token", "Package not found"), parser.extractErrors(doc, false));
		// A document with no Error elements gives an empty list, not null.
		assertTrue(parser.extractErrors(parser.getDomElement("<r><Country/></r>"), true).isEmpty());
	}

	@Test
	public void tracksHistoriesAndChargesFormatTheirFields() {
		// Blank fields are passed as a single space, and a blank description shows as "-".
		Track track = new Track("GUA101", " ", " ", " ", "Delivered", " ", " ", " ", " ", "25.5",
				"2026-11-01T10:01:00", "2026-12-01T16:40:00", "13.151", "101.9", "0.8", " ");
		assertEquals("-", track.getDescription());
		// 25.5 is shown with two decimals between the dollar sign and USD.
		assertEquals("$25.50 USD", track.getDeclaredValue());
		// The T between the date and the time becomes a space.
		assertEquals("2026-11-01 10:01:00", track.getCreationDate());
		assertEquals("0.8 kg", track.getWeight());
		// A blank status code gives "-1".
		assertEquals("-1", track.getStatusCode());
		// AmountUSD 13.151 shows as $13.16 USD, and AmountLocal 101.9 shows as Q101.90 GTQ using
		// the symbol and ISO code passed in.
		assertEquals("$13.16 USD / Q101.90 GTQ", track.getCharges("GTQ", "Q"));
		Track unpaid = new Track("GUA102", " ", " ", "Shoes", " ", " ", " ", " ", " ", " ",
				"2026-11-02T10:02:00", "2026-12-02T16:40:00", "0.00", "0.00", " ", "1");
		// Zero amounts give "-" for the charges, and blank weight and declared value also give
		// "-".
		assertEquals("-", unpaid.getCharges("GTQ", "Q"));
		assertEquals("-", unpaid.getWeight());
		assertEquals("-", unpaid.getDeclaredValue());

		History history = new History("", "", "2026-11-03T08:30:00");
		// An empty status shows as "-", and the date is reformatted like the track dates.
		assertEquals("-", history.getStatus());
		assertEquals("2026-11-03 08:30:00", history.getDate());

		// An empty first argument gives "-" as the description.
		assertEquals("-", new Charge("", "Freight", "10", "77.5").getDescription());
		assertEquals("$10.00 USD / Q77.50 GTQ", new Charge("", "Freight", "10", "77.5").getCharges("GTQ", "Q"));
		// Empty amounts give "-" as the charges.
		assertEquals("-", new Charge("Duty", "Tax", "", "").getCharges("GTQ", "Q"));
	}
}
