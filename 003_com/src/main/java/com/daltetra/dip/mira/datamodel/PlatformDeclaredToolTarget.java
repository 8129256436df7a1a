/*
 * Abstract base for the native target a tool instantiates, with PolyJSON choosing the subclass
 * from the string in platformDeclaredToolTargetType. Unlike the configuration and deployment
 * mappings, all Azure variants share the single AZURE_FOUNDRY string and Bedrock uses the single
 * BEDROCK string.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryToolTarget;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockToolTarget;
import com.daltetra.dip.mira.infras.daltetra.PlatformDeclaredDaltetraToolTarget;
import com.daltetra.dip.mira.infras.snowflake.PlatformDeclaredSnowflakeToolTarget;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * A type string other than these four maps to no class, so renaming one leaves stored data
 * unmapped.
 */
@PolyJSON(
        value = {
                @Mapping(value = PlatformDeclaredDaltetraToolTarget.class, type = "DALTETRA"),
                @Mapping(value = PlatformDeclaredAzureFoundryToolTarget.class, type = "AZURE_FOUNDRY"),
                @Mapping(value = PlatformDeclaredBedrockToolTarget.class, type = "BEDROCK"),
                @Mapping(value = PlatformDeclaredSnowflakeToolTarget.class, type = "SNOWFLAKE"),
        },
        typeProperty = "platformDeclaredToolTargetType")
@UIModel
public abstract class PlatformDeclaredToolTarget {

}
