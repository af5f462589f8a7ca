package com.lanlador.paysdk.framework.flowhook;

/**
 * 流程钩子枚举
 */
public class FlowHookEnum {

    /** 钩子位置 */
    public enum TYPE_FLOW_HOOK {
        BEFORE_CREATE_ORDER // 收款页提交、生成订单之前, data为订单业务信息(JSON)
    }

    /** 钩子处理状态: 等待应答 / 已应答 / 已失效(超时或页面关闭) */
    public enum TYPE_FLOW_HOOK_HANDLER_STATUS {
        WAIT, HANDLE, INVALID
    }
}
