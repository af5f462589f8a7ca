/*
 * Robolectric tests of FlowHookManager with a running flow: the SDK initialised, an order set and
 * a token. Each test registers a consumer for the before-create-order hook, fires the hook with a
 * proceed Runnable, and checks the asked list, which records both the consumer being asked and
 * proceed being run, along with the listener's events. The main looper's fake clock drives the
 * consumer timeout.
 */
package com.lanlador.paysdk.framework.flowhook;

import android.app.Activity;
import android.os.Looper;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.SdkTestSupport;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.flowhook.consumer.impl.FlowHookNormalConsumer;
import com.lanlador.paysdk.framework.flowhook.consumer.impl.FlowHookOneConsumer;
import com.lanlador.paysdk.framework.flowhook.handler.IFlowHookHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlowHookManagerTest {

	private static final FlowHookEnum.TYPE_FLOW_HOOK HOOK = FlowHookEnum.TYPE_FLOW_HOOK.BEFORE_CREATE_ORDER;

	private final SdkTestSupport.Listener listener = new SdkTestSupport.Listener();
	private final List<String> asked = new ArrayList<String>();
	/**
	 * Runs when the hook lets the flow go on. Its entries show whether and how often that
	 * happened.
	 */
	private final Runnable proceed = new Runnable() {
		@Override
		public void run() {
			asked.add("proceed");
		}
	};
	private Activity page;

	/** answer: "cancel" 或 null(不应答) */
	private class Consumer extends FlowHookNormalConsumer {
		private final String answer;
		/**
		 * Kept so a test can answer after consume has returned, as a late confirm does.
		 */
		IFlowHookHandler handler;

		Consumer(long timeout, String answer) {
			super(timeout);
			this.answer = answer;
		}

		@Override
		public void consume(IFlowHookHandler handler, String data) {
			this.handler = handler;
			asked.add("ask:" + data);
			if ("cancel".equals(answer)) {
				// Answers inside consume, before the hook call returns.
				handler.cancel(null);
			}
		}
	}

	@Before
	public void setUp() {
		SdkTestSupport.initSdk(listener);
		AppEnvService.getInstance().order = new BusiInfo();
		PaySdkEnvionment.getInstance().setToken("S-1");
		page = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		PaySdkEnvionment.cleanFlowHookConsumer(HOOK);
		PaySdkEnvionment.destorySdk();
	}

	@Test
	public void noAnswerWithinTimeoutInterruptsAndLateConfirmIsIgnored() {
		Consumer consumer = new Consumer(3000, null);
		PaySdkEnvionment.setFlowHookConsumer(consumer, HOOK);

		FlowHookManager.getInstance().hook(page, HOOK, "order", proceed);
		// With a 3000 ms timeout, nothing happens at 2900 ms. Moving on 200 ms more, to 3100 ms,
		// passes the timeout and interrupts the flow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(Collections.singletonList("inited"), listener.events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList("inited", "interrupt"), listener.events);

		// Once the timeout has ended the wait, the handler rejects the confirm as INVALID and
		// proceed is never run.
		assertEquals(FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.INVALID, consumer.handler.confirm(null));
		SdkTestSupport.idle();
		assertEquals(Collections.singletonList("ask:order"), asked);
	}

	@Test
	public void oneTimeConsumerIsAskedOnce() {
		PaySdkEnvionment.setFlowHookConsumer(new FlowHookOneConsumer(5000) {
			@Override
			public void consume(IFlowHookHandler handler, String data) {
				asked.add("ask");
				// Confirming lets the first hook proceed. The second hook proceeds without asking,
				// because the one-time consumer has already been used.
				handler.confirm(null);
			}
		}, HOOK);

		FlowHookManager.getInstance().hook(page, HOOK, "order", proceed);
		SdkTestSupport.idle();
		FlowHookManager.getInstance().hook(page, HOOK, "order", proceed);
		SdkTestSupport.idle();

		assertEquals(Arrays.asList("ask", "proceed", "proceed"), asked);
	}

	@Test
	public void cleanedConsumerIsNotAsked() {
		PaySdkEnvionment.setFlowHookConsumer(new Consumer(5000, "cancel"), HOOK);
		// Clearing the consumer right after setting it means the hook finds none.
		PaySdkEnvionment.cleanFlowHookConsumer(HOOK);

		FlowHookManager.getInstance().hook(page, HOOK, "order", proceed);

		// Checked without idling the looper, so proceed ran synchronously inside hook.
		assertEquals(Collections.singletonList("proceed"), asked);
	}
}
