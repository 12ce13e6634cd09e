/*
 * Represents an IP network as an unsigned integer address masked to its prefix, together with the
 * prefix length and the family width in bits. Blocks are built from an InetAddress or a resolved
 * string, turned back into an InetAddress through a fixed-width byte array, tested against private
 * ranges, and compared by all three values. collapse walks the address bits from the top and
 * emits, at each bit where the given blocks agree, the half of the space they leave out.
 */
package app.vpn;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class CidrBlock {

    private static final BigInteger TWO = BigInteger.valueOf(2L);

    /**
     * Reference block for the 128-bit branch of isPrivate, which compares against its prefix
     * length and its bytes.
     */
    private static final CidrBlock DEFAULT = CidrBlock.parse("", 8);

    /**
     * The public constructor clears every bit past prefixLength; the private constructor stores
     * whatever address it is given.
     */
    private final BigInteger address;

    /**
     * bitLength is the byte count times 8, so 32 for a 4-byte address and 128 for a 16-byte one;
     * prefixLength is not range-checked anywhere.
     */
    final int prefixLength, bitLength;

    /**
     * Used only by collapseRecursive, which builds addresses with the host bits already cleared;
     * the third argument becomes bitLength.
     */
    private CidrBlock(BigInteger address, int prefixLength, int props) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.bitLength = props;
    }

    CidrBlock(InetAddress address, int prefixLength) {
        final byte[] addr = address.getAddress();
        this.bitLength = addr.length << 3;
        this.prefixLength = prefixLength;
        BigInteger addressInt = new BigInteger(1, addr);
        this.address = addressInt.and(TWO.pow(bitLength).subtract(TWO.pow(bitLength - prefixLength)));
    }

    /**
     * A resolution failure is rethrown as AssertionError, so callers get no checked exception.
     */
    public static CidrBlock parse(String from, int prefixLength) {
        try {
            InetAddress addr = InetAddress.getByName(from);
            return new CidrBlock(addr, prefixLength);
        } catch (UnknownHostException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CidrBlock)) {
            return super.equals(obj);
        }
        CidrBlock cidr = (CidrBlock) obj;
        if (prefixLength != cidr.prefixLength) {
            return false;
        } else if (bitLength != cidr.bitLength) {
            return false;
        } else {
            return address.equals(cidr.address);
        }
    }

    @Override
    public final int hashCode() {
        int result = 31 + ((address == null) ? 0 : address.hashCode());
        result = 31 * result + prefixLength;
        result = 31 * result + bitLength;
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    private byte[] toBytes() {
        int length = (bitLength / 8);
        byte[] bytes = new byte[length];
        byte[] addressBytes = address.toByteArray();
        if (addressBytes.length >= length) {
            System.arraycopy(
                    addressBytes, addressBytes.length - length,
                    bytes, 0, length
            );
        } else {
            System.arraycopy(
                    addressBytes, 0,
                    bytes, length - addressBytes.length, addressBytes.length
            );
        }
        return bytes;
    }

    final InetAddress toInetAddress() {
        try {
            return InetAddress.getByAddress(toBytes());
        } catch (UnknownHostException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * 128-bit blocks with a prefix shorter than DEFAULT's can never match; the remaining ones are
     * compared with DEFAULT on its first prefix bits only.
     */
    public final boolean isPrivate() {
        if (bitLength == 128) {
            if (prefixLength < DEFAULT.prefixLength) {
                return false;
            }
            final byte[] bytes = toBytes();
            final int targetPrefixLength = DEFAULT.prefixLength;
            // With a target prefix of 8, bytePos is 1 and bitPos is 0, so the mask is 0: byte 1
            // and all later bytes are cleared and only byte 0 is compared.
            final int bytePos = targetPrefixLength / 8;
            final int bitPos = targetPrefixLength % 8;
            if (targetPrefixLength < 0 || targetPrefixLength > bytes.length << 3) {
                throw new RuntimeException(
                        "IP address with " + bytes.length + " bytes has invalid prefix length " + targetPrefixLength
                );
            }
            byte mask = (byte) ((0xFF << (8 - bitPos)));
            if (bytePos < bytes.length) {
                bytes[bytePos] = (byte) (mask & bytes[bytePos]);
                for (int i = bytePos + 1; i < bytes.length; ++i) {
                    bytes[i] = 0;
                }
            }
            return Arrays.equals(bytes, DEFAULT.toBytes());
        }

        /* ipv4 */
        final long address = this.address.longValue();
        return (address >= 167772160 && address <= 184549375) // 10.0.0.0/8
                || (address >= 2886729728L && address <= 2887778303L) // 172.16.0.0/12
                || (address >= 3232235520L && address <= 3232301055L); // 192.168.0.0/16
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "", toInetAddress().getHostAddress(), prefixLength);
    }

    @SuppressWarnings("unused")
    public static List<CidrBlock> collapse(List<CidrBlock> blocks) {
        return CidrBlock.collapseRecursive(blocks, 1);
    }

    /**
     * The result is empty for null or empty input. Every block is assumed to share the first
     * block's bitLength.
     */
    private static List<CidrBlock> collapseRecursive(
            List<CidrBlock> inputBlocks, int level
    ) {
        boolean empty = inputBlocks == null || inputBlocks.isEmpty();
        List<CidrBlock> result = new ArrayList<>();
        if (empty) {
            return result;
        }
        List<CidrBlock> bitZeroBlocks = new ArrayList<>();
        List<CidrBlock> bitOneBlocks = new ArrayList<>();

        int maxBitLength = inputBlocks.get(0).bitLength, minPrefixLength = maxBitLength;
        for (CidrBlock block : inputBlocks) {
            minPrefixLength = Math.min(minPrefixLength, block.prefixLength);
        }

        // Bit i counts from the top, starting at 1, and maps to BigInteger bit maxBitLength - i.
        // The walk never goes deeper than the shortest prefix in the list.
        for (int i = level; i <= minPrefixLength; ++i) {
            bitZeroBlocks.clear();
            bitOneBlocks.clear();
            // A single block is never partitioned, so it always takes the emit branch below.
            // Duplicate blocks always land in the same list and behave like one.
            if (inputBlocks.size() > 1) {
                for (CidrBlock block : inputBlocks) {
                    if (block.address.testBit(maxBitLength - i)) {
                        bitOneBlocks.add(block);
                    } else {
                        bitZeroBlocks.add(block);
                    }
                }
            }
            if (bitZeroBlocks.isEmpty() || bitOneBlocks.isEmpty()) {
                CidrBlock firstBlock = inputBlocks.get(0);
                // The mask keeps the top i-1 bits; for i = 1 it would already be 0.
                BigInteger mask = i == 1
                        ? BigInteger.ZERO
                        : TWO.pow(maxBitLength)
                        .subtract(TWO.pow(maxBitLength + 1 - i));
                BigInteger collapsedBlockAddress = firstBlock.address.and(mask);
                int bitPos = maxBitLength - i;
                if (!firstBlock.address.testBit(bitPos)) {
                    collapsedBlockAddress = collapsedBlockAddress.setBit(bitPos);
                }
                result.add(new CidrBlock(
                        collapsedBlockAddress,
                        i,
                        maxBitLength
                ));
            } else {
                // Once the blocks split at bit i, each half is handled separately from bit i+1,
                // and this call emits nothing further.
                result.addAll(CidrBlock.collapseRecursive(bitZeroBlocks, i + 1));
                result.addAll(CidrBlock.collapseRecursive(bitOneBlocks, i + 1));
                return result;
            }
        }
        return result;
    }

}
