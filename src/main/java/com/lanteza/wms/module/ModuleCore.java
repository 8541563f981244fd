package com.lanteza.wms.module;

/**
 * The server's core module: play and stop events are logged under its name.
 */
public class ModuleCore
{
}
