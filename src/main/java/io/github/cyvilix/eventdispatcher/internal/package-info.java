/**
 * Marks the whole internal package as outside the public API.
 */
@ApiStatus.Internal
package io.github.cyvilix.eventdispatcher.internal;

import org.jetbrains.annotations.ApiStatus;
