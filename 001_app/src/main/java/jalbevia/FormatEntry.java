package jalbevia;

/** 2D/3D transfer formats of the JalbeVia picture HAL; id is the code the HAL takes. */
public enum FormatEntry {
    TVIN_TFMT_2D(0), TVIN_TFMT_3D_LRH_OLOR(1), TVIN_TFMT_3D_LRH_OLER(2), TVIN_TFMT_3D_LRH_ELOR(3),
    TVIN_TFMT_3D_LRH_ELER(4), TVIN_TFMT_3D_TB(5), TVIN_TFMT_3D_FP(6), TVIN_TFMT_3D_FA(7),
    TVIN_TFMT_3D_LA(8), TVIN_TFMT_3D_LRF(9), TVIN_TFMT_3D_LD(10), TVIN_TFMT_3D_LDGD(11),
    TVIN_TFMT_3D_DET_TB(12), TVIN_TFMT_3D_DET_LR(13), TVIN_TFMT_3D_DET_INTERLACE(14),
    TVIN_TFMT_3D_DET_CHESSBOARD(15), TVIN_TFMT_3D_MAX(16);

    public final int id;

    FormatEntry(int id) {
        this.id = id;
    }
}
