package permissions

/**
 * 一次运行时权限申请的结果
 *
 * @param granted 是否已授予
 * @param shouldShowRationale 被拒绝且系统建议说明原因（未勾选"不再询问"）
 */
data class PermissionResult(val granted: Boolean, val shouldShowRationale: Boolean)
