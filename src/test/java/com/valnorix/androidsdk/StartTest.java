/*
 * Checks which screen driver.login gives: a LoginActivity while no account is saved, and a
 * LoginAgainActivity once one has been saved.
 */
package com.valnorix.androidsdk;

import static org.junit.Assert.assertTrue;

import com.valnorix.androidsdk.ui.LoginActivity;
import com.valnorix.androidsdk.ui.LoginAgainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public GameDriver driver = new GameDriver();

	@Test
	public void opensLoginWithoutSavedAccountAndLoginAgainWithOne() {
		assertTrue(driver.login("x") instanceof LoginActivity);

		// Saving the account is the only change between the two calls.
		driver.saveAccount("alice01", "c1");
		assertTrue(driver.login("x") instanceof LoginAgainActivity);
	}
}
