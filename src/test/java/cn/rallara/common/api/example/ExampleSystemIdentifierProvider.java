/*
 * Supplies the example caller's system identity, named example, whose code comes from the
 * example.system.code property with 321 as default. The property is read on every
 * getSystemIdentifier call, so tests can change it at run time.
 */
package cn.rallara.common.api.example;

import cn.rallara.common.api.core.SystemIdentifierProvider;

/**
 * 示例调用方的系统标识, 经 META-INF/services 交给 ExecutionHookFactory。
 * 系统码取自系统属性 example.system.code, 默认 321。
 */
public class ExampleSystemIdentifierProvider implements SystemIdentifierProvider {

    @Override
    public SystemIdentifier getSystemIdentifier() {
        int code = Integer.getInteger("example.system.code", 321);
        return new SystemIdentifier() {
            @Override
            public String getSystemName() {
                return "example";
            }

            @Override
            public int getCode() {
                return code;
            }
        };
    }
}
