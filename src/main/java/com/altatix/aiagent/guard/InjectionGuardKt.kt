@file:JvmName("InjectionGuardKt")

package com.altatix.aiagent.guard

import com.altatix.aiagent.internal.guard.DefaultInjectionGuard

/** Convenience factory for an [InjectionGuard]. */
fun InjectionGuard(
    detector: InjectionDetector = InjectionDetector.heuristic(),
    policy: InjectionPolicy = InjectionPolicy(),
): InjectionGuard = DefaultInjectionGuard(detector, policy)
