/*
 * Holds one notice's shared notice info plus its title and link, and writes or reads the whole
 * record as a single tab-separated line.
 */
package net.melretro.wifishortcuts.notices

class Bulletin(val noticeInfo: NoticeInfo, val data: Data) {

    fun toStringBuilder(): StringBuilder {
        val result = noticeInfo.toStringBuilder()
        result.append('\t').append(data.title)
        result.append('\t').append(data.link)
        return result
    }

    class Data(val title: String, val link: String) {}

    companion object {
        fun parse(input: String): Bulletin {
            val parts = input.split('\t')
            val info = NoticeInfo(parts)
            // Title and link are read from the sixth and seventh tab-separated fields, which is
            // where toStringBuilder appends them.
            val data = Data(title = parts[5], link = parts[6])
            return Bulletin(info, data)
        }
    }

}
