/*
 * Declares a device admin receiver with every callback left at its default.
 */
package app.synotia.tv.admin

class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
