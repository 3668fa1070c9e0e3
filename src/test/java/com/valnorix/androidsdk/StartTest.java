package com.valnorix.androidsdk;

import static org.junit.Assert.assertTrue;

import com.valnorix.androidsdk.bean.LoginResultBean;
import com.valnorix.androidsdk.ui.LoginActivity;
import com.valnorix.androidsdk.ui.LoginAgainActivity;
import com.valnorix.androidsdk.util.ViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private GameDriver driver;

	@Before
	public void start() throws Exception {
		driver = new GameDriver();
	}

	@After
	public void stop() {
		driver.close();
	}

	@Test
	public void opensLoginWithoutSavedAccountAndLoginAgainWithOne() {
		assertTrue(driver.login("x") instanceof LoginActivity);

		LoginResultBean saved = new LoginResultBean();
		saved.setUsername("alice01");
		saved.setCookie("c1");
		ViewUtil.saveUsernameAndCookie(saved);
		assertTrue(driver.login("x") instanceof LoginAgainActivity);
	}
}
