package ru.talnetix.camera.data.forest

object GeoMath {
    /**
     * The first ring is the outline and the rest are holes: the point must be inside the outline
     * and outside every hole.
     */
    fun contains(point: GeoPoint, polygon: List<List<GeoPoint>>): Boolean {
        val outline = polygon.firstOrNull() ?: return false
        return inRing(point, outline) && polygon.drop(1).none { hole -> inRing(point, hole) }
    }

    // Even-odd ray casting; the ring may or may not repeat its first point at the end.
    private fun inRing(point: GeoPoint, ring: List<GeoPoint>): Boolean {
        var inside = false
        var previous = ring.last()
        for (current in ring) {
            if ((current.latitude > point.latitude) != (previous.latitude > point.latitude)) {
                val crossing = previous.longitude + (point.latitude - previous.latitude) *
                    (current.longitude - previous.longitude) / (current.latitude - previous.latitude)
                if (point.longitude < crossing) inside = !inside
            }
            previous = current
        }
        return inside
    }
}
