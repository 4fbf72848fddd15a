package com.htc.vr.core;

/**
 * Marks the input mapper a VR instance holds: the default NopInputMapper or the plugin InputMapper.
 */
public interface InputMapperInterface {
}
