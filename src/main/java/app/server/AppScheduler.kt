package app.server

object AppScheduler {
  // Mức âm lượng mà bộ lập lịch phát, MediaUtils đặt 10 hoặc 0.
  @Volatile
  var level = 0
    private set

  fun setVolume(level: Int) {
    this.level = level
  }
}
