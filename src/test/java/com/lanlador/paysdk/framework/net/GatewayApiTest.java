/*
 * Points AppEnvService at a GatewayServer on a free local port, then checks two NetInterface calls
 * and ResultParser's failure code. setUp must start the server first, because the base URLs carry
 * its port. tearDown stops the server and destroys the environment so the next test can init
 * again.
 */
package com.lanlador.paysdk.framework.net;

import com.lanlador.paysdk.NetInterface;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.IndustrySet;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.core.RouteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GatewayApiTest {

    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port.
        gateway = GatewayServer.start(0);
        String base = "http://127.0.0.1:" + gateway.getPort() + "/";
        AppEnvService.init(RuntimeEnvironment.getApplication(), "debug", base + "opengw/", base + "clientweb/", "other_client/t/",
                "100204", "sk100204test", "com.test", 1, -1, "http://notify.example/",
                RouteConfig.create(new AppManager.RouteMap(), null, AppManager.BackMode.DOUBLE, false, null), null);
    }

    @After
    public void tearDown() {
        gateway.stop();
        AppEnvService.getInstance().destroy();
    }

    @Test
    public void industryListForCityAndArrivalType() {
        IndustrySet industries = NetInterface.getInstance().getIndustryList("310100", EnumClass.TYPE_ARRIVE.TYPE_ARRIVE_T1);
        // The gateway's industry list for city 310100 with T1 arrival has two entries, and the
        // second has business code 7011.
        assertEquals(2, industries.getIndustries().size());
        assertEquals("7011", industries.getIndustries().get(1).getBizCode());
    }

    @Test
    public void missingOrUnreadableAnswerGivesMinusOne() {
        // With the server stopped the login request cannot connect, and the returned User carries
        // -1 instead of an exception.
        gateway.stop();
        User user = NetInterface.getInstance().login("13800000001", "123456");
        assertEquals(-1, user.code);
        assertFalse(user.isSuccess());
        // A JSON answer whose only key is other_response also gives -1 for this method name.
        assertEquals(-1, ResultParser.parseOrderResult("{\"other_response\":{\"code\":0}}", "postaop.prsnfinance.prsncollect.create").code);
    }
}
