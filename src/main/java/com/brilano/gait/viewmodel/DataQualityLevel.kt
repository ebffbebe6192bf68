/*
 * Three data quality grades, declared in order from OK through WARNING to BAD.
 */
package com.brilano.gait.viewmodel

enum class DataQualityLevel { OK, WARNING, BAD }
