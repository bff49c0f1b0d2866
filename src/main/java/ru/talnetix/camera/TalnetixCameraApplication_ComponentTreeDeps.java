/*
 * An empty final class with no fields, constructors or methods declared.
 */
package ru.talnetix.camera;

public final class TalnetixCameraApplication_ComponentTreeDeps {
}
