package com.lanlador.paysdk.core;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.SdkTestSupport;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.core.AppEnvService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FlowResultHandlerTest {

	private final SdkTestSupport.Listener listener = new SdkTestSupport.Listener();
	private BusiInfo order;

	@Before
	public void setUp() {
		SdkTestSupport.initSdk(listener);
		order = new BusiInfo();
		AppEnvService.getInstance().order = order;
		PaySdkEnvionment.getInstance().setToken("S-1");
	}

	@After
	public void tearDown() {
		PaySdkEnvionment.destorySdk();
	}

	@Test
	public void failedPayGoesToInterrupt() {
		order.setRetCode(EnumClass.RET_CODE.RET_CODE_PAY_FAILED);

		FlowResultHandler.finishWithResult(order);
		SdkTestSupport.idle();

		assertEquals(Arrays.asList("inited", "interrupt"), listener.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void clearCallbackDropsUndeliveredResult() {
		FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
		FlowResultHandler.clearCallback();
		SdkTestSupport.idle();

		assertEquals(Collections.singletonList("inited"), listener.events);
		assertEquals(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN, order.getRetCode());
	}
}
