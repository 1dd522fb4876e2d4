/*
 * Final generator class whose optional query-id prefix is fixed at construction.
 */
package com.bytedance.bytehouse.cnch

final class CnchQueryIdGenerator(override val queryIdPrefix: Option[String]) extends CnchQueryIdGeneratorLike
