// Stand-in for the annotation of the DexGuard obfuscator that marks a class whose strings it encrypts (the
// obfuscator is not part of this build; the annotation has no effect here).
package com.guardsquare.dexguard.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface EncryptStrings
{
}
