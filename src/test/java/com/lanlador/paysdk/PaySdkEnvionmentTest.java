/*
 * Robolectric tests of the SDK's static lifecycle. Each test starts the SDK through SdkTestSupport
 * and checks the events its listener records, the shared AppEnvService state and the lock flag.
 * tearDown destroys the SDK so that the next test starts from an uninitialised state.
 */
package com.lanlador.paysdk;

import android.app.Activity;

import com.google.gson.Gson;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaySdkEnvionmentTest {

	private final SdkTestSupport.Listener listener = new SdkTestSupport.Listener();

	@After
	public void tearDown() {
		PaySdkEnvionment.destorySdk();
	}

	@Test
	public void initAndDestroyReportToListener() {
		SdkTestSupport.initSdk(listener);
		assertEquals(Collections.singletonList("inited"), listener.events);
		assertTrue(AppEnvService.getInstance().serverUrl.endsWith("/opengw/router?"));

		PaySdkEnvionment.destorySdk();
		assertEquals(Arrays.asList("inited", "destoryed"), listener.events);
		// After destroy the singleton and the net controller are null, so code that uses them must
		// re-init first.
		assertNull(AppEnvService.getInstance());
		assertNull(PaySdkEnvionment.getNetInterfaceController());
	}

	@Test
	public void checkIsBindDeviceReadsDevicesKeptAcrossRestart() {
		SdkTestSupport.initSdk(listener);
		assertFalse(PaySdkEnvionment.checkIsBindDevice("13800000001"));
		// A device saved under one mobile number must still be found after a destroy and re-init,
		// which shows it is stored beyond the in-memory instance.
		AppEnvService.getInstance().dataService.savePosDevice("13800000001", new Gson().fromJson("{\"pos_id\":\"DQM2-1\",\"term_id\":\"T1\"}", PosDevice.class));

		PaySdkEnvionment.destorySdk();
		SdkTestSupport.initSdk(listener);
		assertTrue(PaySdkEnvionment.checkIsBindDevice("13800000001"));
		assertFalse(PaySdkEnvionment.checkIsBindDevice("13800000002"));
	}

	@Test
	public void interruptFlowClosesScreensUnlocksAndReports() {
		SdkTestSupport.initSdk(listener);
		BusiInfo order = new BusiInfo();
		order.setFlowType(EnumClass.TYPE_FLOW.TYPE_PAY);
		order.setSerialNo("S-1");
		AppEnvService.getInstance().order = order;
		// The token set here matches the order's serial number, so there is a running flow for
		// interruptFlow to end.
		PaySdkEnvionment.getInstance().setToken("S-1");
		Activity screen = Robolectric.buildActivity(ExActivity.class).setup().get();

		PaySdkEnvionment.interruptFlow();
		// Runs the main-thread work that interruptFlow posted before the assertions check its
		// effects.
		SdkTestSupport.idle();

		assertEquals(Arrays.asList("inited", "interrupt"), listener.events);
		assertEquals(EnumClass.RET_CODE.RET_CODE_INTERRUPT, listener.last.getRetCode());
		assertEquals("S-1", listener.last.getSerialNo());
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startPayWhileLockedReportsWithoutEndingRunningFlow() {
		SdkTestSupport.initSdk(listener);
		// With a token already set, the isPaySdkLocked assertion below shows startPay treats the
		// SDK as busy.
		PaySdkEnvionment.getInstance().setToken("running");
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();

		PaySdkEnvionment.startPay(page, "S-2", "10.00", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, "tok");
		SdkTestSupport.idle();

		// The refusal is reported, but the running flow keeps the lock.
		assertEquals(EnumClass.RET_CODE.RET_CODE_PAYSDK_LOCKED, listener.last.getRetCode());
		assertTrue(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void startPayWithBadPriceReportsAndUnlocks() {
		SdkTestSupport.initSdk(listener);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();

		// A price with three decimals is rejected. It is reported through the interrupt callback
		// with INVALID_PARAMS, and the lock is released.
		PaySdkEnvionment.startPay(page, "S-3", "1.234", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, "tok");
		SdkTestSupport.idle();

		assertEquals(Arrays.asList("inited", "interrupt"), listener.events);
		assertEquals(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS, listener.last.getRetCode());
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}
}
