/*
 * A service interface with no declared members.
 */
package com.dorviza.niua.http.service

interface SampleService
