/*
 * Declares the EC2 calls an adapter offers, covering instances, images, security groups, key
 * pairs, elastic addresses, VPCs and subnets, plus the beans for their arguments and results.
 * Filter beans go into the describe calls, which answer with info beans, while spec beans go into
 * the create calls. One RunInstancesSpec can be passed first to validateRunInstances, which
 * answers with an immutable DryRunResult, and then to runInstances, which returns a reservation id
 * and a list of Ec2Instance beans. Every bean except DryRunResult is mutable, checks nothing and
 * keeps the collection references it is given.
 */
package com.dalvinia.cloud.abstraction;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * EC2 operations, independent of the SDK version, with the models they take and give.
 */
public interface Ec2Operations {

    /**
     * Results are flattened to Ec2Instance beans; the filter can narrow by instance ids, by
     * InstanceState values and by tag values.
     */
    List<Ec2Instance> describeInstances(InstanceFilter filter);

    /**
     * These lifecycle calls, through rebootInstances, take id lists and return void, so a caller
     * gets no per-instance outcome and must call describeInstances to see the resulting state.
     */
    void startInstances(List<String> instanceIds);

    void stopInstances(List<String> instanceIds);

    void terminateInstances(List<String> instanceIds);

    void rebootInstances(List<String> instanceIds);

    /**
     * Returns the reservation id together with an Ec2Instance bean for each instance in the
     * result.
     */
    RunInstancesResult runInstances(RunInstancesSpec spec);

    /**
     * Takes the same RunInstancesSpec type as runInstances and reports through DryRunResult, so a
     * caller can check a spec and then pass that same object on to runInstances.
     */
    DryRunResult validateRunInstances(RunInstancesSpec spec);

    /**
     * Applies one key-value map to every id in the list, so N ids and M tags give N×M tag
     * assignments.
     */
    void createTags(List<String> resourceIds, Map<String, String> tags);

    List<AmiInfo> describeImages(ImageFilter filter);

    String createImage(String instanceId, String imageName);

    void deleteImage(String imageId);

    String createSecurityGroup(SecurityGroupSpec spec);

    List<SecurityGroupInfo> describeSecurityGroups(SecurityGroupFilter filter);

    void deleteSecurityGroup(String groupId);

    /**
     * authorizeIngress and revokeIngress take the same IngressRule shape, so the rule object used
     * to open access can be passed again to withdraw it.
     */
    void authorizeIngress(String groupId, IngressRule rule);

    void revokeIngress(String groupId, IngressRule rule);

    /**
     * Takes only a name. Fingerprint, key type and tags cannot be given here; they appear on the
     * KeyPairInfo beans from describeKeyPairs.
     */
    String createKeyPair(String keyName);

    List<KeyPairInfo> describeKeyPairs();

    void deleteKeyPair(String keyName);

    List<ElasticIpInfo> describeAddresses();

    /**
     * allocationId is the value that ElasticIpInfo carries, so an address found through
     * describeAddresses can be bound to an instance here.
     */
    void associateAddress(String instanceId, String allocationId);

    List<VpcInfo> describeVpcs();

    /**
     * Takes one vpcId, the value that VpcInfo exposes, so describeVpcs followed by this call walks
     * the networks one VPC at a time.
     */
    List<SubnetInfo> describeSubnets(String vpcId);

    /**
     * Returns a primitive int rather than Integer, so every implementation has to produce a
     * number; it cannot return null.
     */
    int getMaxInstances();

    /**
     * Flattened view of one instance. Its state uses the nested InstanceState enum, every other
     * scalar stays a string or Instant, and tags arrive as a single key-value map.
     */
    class Ec2Instance {
        /**
         * InstanceFilter uses this same enum, so filtering and reporting share one vocabulary.
         * UNKNOWN is a member alongside the lifecycle states.
         */
        public enum InstanceState {
            PENDING, RUNNING, STOPPING, STOPPED, TERMINATING, TERMINATED, SHUTTING_DOWN, REBOOTING, UNKNOWN
        }

        private String instanceId;
        private String instanceType;
        private InstanceState state;
        /**
         * Both IP address fields, private and public, are plain nullable strings; nothing here
         * checks their format.
         */
        private String privateIpAddress;
        private String publicIpAddress;
        private Instant launchTime;
        private String availabilityZone;
        private String publicDnsName;
        private String privateDnsName;
        private String imageId;
        private String vpcId;
        private String subnetId;
        /**
         * RunInstancesSpec has a field of the same name, so a caller can hold the token next to
         * the instance.
         */
        private String clientToken;
        private Map<String, String> tags;

        public String getInstanceId() { return instanceId; }
        public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
        public String getInstanceType() { return instanceType; }
        public void setInstanceType(String instanceType) { this.instanceType = instanceType; }
        public InstanceState getState() { return state; }
        public void setState(InstanceState state) { this.state = state; }
        public String getPrivateIpAddress() { return privateIpAddress; }
        public void setPrivateIpAddress(String privateIpAddress) { this.privateIpAddress = privateIpAddress; }
        public String getPublicIpAddress() { return publicIpAddress; }
        public void setPublicIpAddress(String publicIpAddress) { this.publicIpAddress = publicIpAddress; }
        public Instant getLaunchTime() { return launchTime; }
        public void setLaunchTime(Instant launchTime) { this.launchTime = launchTime; }
        public String getAvailabilityZone() { return availabilityZone; }
        public void setAvailabilityZone(String availabilityZone) { this.availabilityZone = availabilityZone; }
        public String getPublicDnsName() { return publicDnsName; }
        public void setPublicDnsName(String publicDnsName) { this.publicDnsName = publicDnsName; }
        public String getPrivateDnsName() { return privateDnsName; }
        public void setPrivateDnsName(String privateDnsName) { this.privateDnsName = privateDnsName; }
        public String getImageId() { return imageId; }
        public void setImageId(String imageId) { this.imageId = imageId; }
        public String getVpcId() { return vpcId; }
        public void setVpcId(String vpcId) { this.vpcId = vpcId; }
        public String getSubnetId() { return subnetId; }
        public void setSubnetId(String subnetId) { this.subnetId = subnetId; }
        public String getClientToken() { return clientToken; }
        public void setClientToken(String clientToken) { this.clientToken = clientToken; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Tags map each key to a list of values, unlike the one value per key in ImageFilter. For
     * example, env → [dev, test] carries two values for one key. All three fields are nullable.
     */
    class InstanceFilter {
        private List<String> instanceIds;
        private List<Ec2Instance.InstanceState> states;
        private Map<String, List<String>> tags;

        public List<String> getInstanceIds() { return instanceIds; }
        public void setInstanceIds(List<String> instanceIds) { this.instanceIds = instanceIds; }
        public List<Ec2Instance.InstanceState> getStates() { return states; }
        public void setStates(List<Ec2Instance.InstanceState> states) { this.states = states; }
        public Map<String, List<String>> getTags() { return tags; }
        public void setTags(Map<String, List<String>> tags) { this.tags = tags; }
    }

    /**
     * Narrows describeImages by image ids, owners and single-valued tags.
     */
    class ImageFilter {
        private List<String> imageIds;
        private List<String> owners;
        private Map<String, String> tags;

        public List<String> getImageIds() { return imageIds; }
        public void setImageIds(List<String> imageIds) { this.imageIds = imageIds; }
        public List<String> getOwners() { return owners; }
        public void setOwners(List<String> owners) { this.owners = owners; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Flattened view of one machine image. Its state is a plain string here, whereas Ec2Instance
     * uses an enum.
     */
    class AmiInfo {
        private String imageId;
        private String name;
        private String description;
        private String ownerId;
        private Instant creationDate;
        private String platform;
        private String virtualizationType;
        private String rootDeviceType;
        /**
         * Primitive boolean, so it reads false until set and cannot show that it was never filled
         * in. Its accessors are isPublic and setPublic.
         */
        private boolean isPublic;
        private String state;
        private String architecture;
        private Map<String, String> tags;

        public String getImageId() { return imageId; }
        public void setImageId(String imageId) { this.imageId = imageId; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getOwnerId() { return ownerId; }
        public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
        public Instant getCreationDate() { return creationDate; }
        public void setCreationDate(Instant creationDate) { this.creationDate = creationDate; }
        public String getPlatform() { return platform; }
        public void setPlatform(String platform) { this.platform = platform; }
        public String getVirtualizationType() { return virtualizationType; }
        public void setVirtualizationType(String virtualizationType) { this.virtualizationType = virtualizationType; }
        public String getRootDeviceType() { return rootDeviceType; }
        public void setRootDeviceType(String rootDeviceType) { this.rootDeviceType = rootDeviceType; }
        public boolean isPublic() { return isPublic; }
        public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
        public String getState() { return state; }
        public void setState(String state) { this.state = state; }
        public String getArchitecture() { return architecture; }
        public void setArchitecture(String architecture) { this.architecture = architecture; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Input shared by validateRunInstances and runInstances. Its counts are boxed, so an unset
     * count is null rather than 0.
     */
    class RunInstancesSpec {
        private String imageId;
        private String instanceType;
        /**
         * Under EC2, the launch succeeds only if at least minCount instances can start, and it
         * starts up to maxCount. For example, min 1 with max 3 yields between one and three
         * instances.
         */
        private Integer minCount;
        private Integer maxCount;
        private String keyName;
        private String subnetId;
        private List<String> securityGroupIds;
        /**
         * Kept as a plain String; nothing in this bean encodes it.
         */
        private String userData;
        /**
         * Under EC2, repeating a launch request with the same client token returns the first
         * reservation rather than starting more instances.
         */
        private String clientToken;
        /**
         * Free string, so nothing here restricts it to particular behaviours.
         */
        private String shutdownBehavior;
        private Map<String, String> tags;

        public String getImageId() { return imageId; }
        public void setImageId(String imageId) { this.imageId = imageId; }
        public String getInstanceType() { return instanceType; }
        public void setInstanceType(String instanceType) { this.instanceType = instanceType; }
        public Integer getMinCount() { return minCount; }
        public void setMinCount(Integer minCount) { this.minCount = minCount; }
        public Integer getMaxCount() { return maxCount; }
        public void setMaxCount(Integer maxCount) { this.maxCount = maxCount; }
        public String getKeyName() { return keyName; }
        public void setKeyName(String keyName) { this.keyName = keyName; }
        public String getSubnetId() { return subnetId; }
        public void setSubnetId(String subnetId) { this.subnetId = subnetId; }
        public List<String> getSecurityGroupIds() { return securityGroupIds; }
        public void setSecurityGroupIds(List<String> securityGroupIds) { this.securityGroupIds = securityGroupIds; }
        public String getUserData() { return userData; }
        public void setUserData(String userData) { this.userData = userData; }
        public String getClientToken() { return clientToken; }
        public void setClientToken(String clientToken) { this.clientToken = clientToken; }
        public String getShutdownBehavior() { return shutdownBehavior; }
        public void setShutdownBehavior(String shutdownBehavior) { this.shutdownBehavior = shutdownBehavior; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Pairs the reservation id with the launched instances, each in the same Ec2Instance shape
     * that describeInstances returns.
     */
    class RunInstancesResult {
        private String reservationId;
        private List<Ec2Instance> instances;

        public String getReservationId() { return reservationId; }
        public void setReservationId(String reservationId) { this.reservationId = reservationId; }
        public List<Ec2Instance> getInstances() { return instances; }
        public void setInstances(List<Ec2Instance> instances) { this.instances = instances; }
    }

    /**
     * The only immutable bean here: all three fields are final and it has no setters, so a result
     * cannot change after it is built.
     */
    class DryRunResult {
        private final boolean success;
        private final String message;
        private final String errorCode;

        /**
         * Delegates with a null errorCode, so a null code means none was supplied.
         */
        public DryRunResult(boolean success, String message) {
            this(success, message, null);
        }

        public DryRunResult(boolean success, String message, String errorCode) {
            this.success = success;
            this.message = message;
            this.errorCode = errorCode;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public String getErrorCode() { return errorCode; }
    }

    /**
     * Describes a group to create; vpcId is nullable, and this bean does not require it.
     */
    class SecurityGroupSpec {
        private String groupName;
        private String description;
        private String vpcId;
        private Map<String, String> tags;

        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getVpcId() { return vpcId; }
        public void setVpcId(String vpcId) { this.vpcId = vpcId; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * All three criteria are optional and nullable, and a group can be matched by id, by name or
     * by VPC.
     */
    class SecurityGroupFilter {
        private List<String> groupIds;
        private List<String> groupNames;
        private String vpcId;

        public List<String> getGroupIds() { return groupIds; }
        public void setGroupIds(List<String> groupIds) { this.groupIds = groupIds; }
        public List<String> getGroupNames() { return groupNames; }
        public void setGroupNames(List<String> groupNames) { this.groupNames = groupNames; }
        public String getVpcId() { return vpcId; }
        public void setVpcId(String vpcId) { this.vpcId = vpcId; }
    }

    /**
     * Flattened view of one security group. It carries no ingress rules, only identity, owner and
     * tags.
     */
    class SecurityGroupInfo {
        private String groupId;
        private String groupName;
        private String description;
        private String vpcId;
        private String ownerId;
        private Map<String, String> tags;

        public String getGroupId() { return groupId; }
        public void setGroupId(String groupId) { this.groupId = groupId; }
        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getVpcId() { return vpcId; }
        public void setVpcId(String vpcId) { this.vpcId = vpcId; }
        public String getOwnerId() { return ownerId; }
        public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Both sources, CIDR-style sourceIp and sourceSecurityGroup, are nullable, and this bean does
     * not require exactly one of them. The ports are boxed and name a range: fromPort 22 and
     * toPort 22 is one port, while 8000 and 8080 cover 81 ports.
     */
    class IngressRule {
        private String protocol;
        private Integer fromPort;
        private Integer toPort;
        private String sourceIp;
        private String sourceSecurityGroup;

        public String getProtocol() { return protocol; }
        public void setProtocol(String protocol) { this.protocol = protocol; }
        public Integer getFromPort() { return fromPort; }
        public void setFromPort(Integer fromPort) { this.fromPort = fromPort; }
        public Integer getToPort() { return toPort; }
        public void setToPort(Integer toPort) { this.toPort = toPort; }
        public String getSourceIp() { return sourceIp; }
        public void setSourceIp(String sourceIp) { this.sourceIp = sourceIp; }
        public String getSourceSecurityGroup() { return sourceSecurityGroup; }
        public void setSourceSecurityGroup(String sourceSecurityGroup) { this.sourceSecurityGroup = sourceSecurityGroup; }
    }

    /**
     * Read-only view of an existing key pair, as describeKeyPairs returns it.
     */
    class KeyPairInfo {
        private String keyName;
        private String keyFingerprint;
        private String keyType;
        private Map<String, String> tags;

        public String getKeyName() { return keyName; }
        public void setKeyName(String keyName) { this.keyName = keyName; }
        public String getKeyFingerprint() { return keyFingerprint; }
        public void setKeyFingerprint(String keyFingerprint) { this.keyFingerprint = keyFingerprint; }
        public String getKeyType() { return keyType; }
        public void setKeyType(String keyType) { this.keyType = keyType; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Flattened view of one elastic address. Its allocationId feeds associateAddress, and the
     * remaining fields are plain nullable strings.
     */
    class ElasticIpInfo {
        private String allocationId;
        private String publicIp;
        private String instanceId;
        private String associationId;
        private String networkInterfaceId;

        public String getAllocationId() { return allocationId; }
        public void setAllocationId(String allocationId) { this.allocationId = allocationId; }
        public String getPublicIp() { return publicIp; }
        public void setPublicIp(String publicIp) { this.publicIp = publicIp; }
        public String getInstanceId() { return instanceId; }
        public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
        public String getAssociationId() { return associationId; }
        public void setAssociationId(String associationId) { this.associationId = associationId; }
        public String getNetworkInterfaceId() { return networkInterfaceId; }
        public void setNetworkInterfaceId(String networkInterfaceId) { this.networkInterfaceId = networkInterfaceId; }
    }

    /**
     * isDefault is a primitive boolean, so it reads false until set. Its accessors are isDefault
     * and setDefault.
     */
    class VpcInfo {
        private String vpcId;
        private String cidrBlock;
        private String state;
        private boolean isDefault;
        private String ownerId;
        private Map<String, String> tags;

        public String getVpcId() { return vpcId; }
        public void setVpcId(String vpcId) { this.vpcId = vpcId; }
        public String getCidrBlock() { return cidrBlock; }
        public void setCidrBlock(String cidrBlock) { this.cidrBlock = cidrBlock; }
        public String getState() { return state; }
        public void setState(String state) { this.state = state; }
        public boolean isDefault() { return isDefault; }
        public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
        public String getOwnerId() { return ownerId; }
        public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }

    /**
     * Flattened view of one subnet as describeSubnets returns it. Its flags and count are
     * primitives, so they default to false and 0.
     */
    class SubnetInfo {
        private String subnetId;
        private String vpcId;
        private String cidrBlock;
        private String availabilityZone;
        private String state;
        private boolean defaultForAz;
        /**
         * Primitive int, so a subnet whose count was never filled in also reads 0, the same value
         * as a full subnet.
         */
        private int availableIpAddressCount;
        private boolean mapPublicIpOnLaunch;
        private Map<String, String> tags;

        public String getSubnetId() { return subnetId; }
        public void setSubnetId(String subnetId) { this.subnetId = subnetId; }
        public String getVpcId() { return vpcId; }
        public void setVpcId(String vpcId) { this.vpcId = vpcId; }
        public String getCidrBlock() { return cidrBlock; }
        public void setCidrBlock(String cidrBlock) { this.cidrBlock = cidrBlock; }
        public String getAvailabilityZone() { return availabilityZone; }
        public void setAvailabilityZone(String availabilityZone) { this.availabilityZone = availabilityZone; }
        public String getState() { return state; }
        public void setState(String state) { this.state = state; }
        public boolean isDefaultForAz() { return defaultForAz; }
        public void setDefaultForAz(boolean defaultForAz) { this.defaultForAz = defaultForAz; }
        public int getAvailableIpAddressCount() { return availableIpAddressCount; }
        public void setAvailableIpAddressCount(int availableIpAddressCount) { this.availableIpAddressCount = availableIpAddressCount; }
        public boolean isMapPublicIpOnLaunch() { return mapPublicIpOnLaunch; }
        public void setMapPublicIpOnLaunch(boolean mapPublicIpOnLaunch) { this.mapPublicIpOnLaunch = mapPublicIpOnLaunch; }
        public Map<String, String> getTags() { return tags; }
        public void setTags(Map<String, String> tags) { this.tags = tags; }
    }
}
